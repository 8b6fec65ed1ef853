// Stand-in for the tracking API server, which can't be had here. A small HTTP server on 127.0.0.1
// that answers the requests ApiManager sends, in the {"detail": ..., "result": ...} form, and keeps
// real state in memory: API keys, users, sessions with their uploads, reports computed from them,
// the on-device model files (ranged downloads) and Play Integrity attestation.
package ai.asleep.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServerStandIn implements AutoCloseable {
    static final int EPOCH_SECONDS = 30;
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> apiKeys;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, String> challenges = new HashMap<>();
    private final Map<String, byte[]> models = new HashMap<>();
    private final String featureExtractorKey = UUID.randomUUID().toString();
    private final String classifierKey = UUID.randomUUID().toString();
    private Instant now = null;
    private boolean refuseModels = false;
    private int modelRangeRequests = 0;
    private int failModelRangesFrom = Integer.MAX_VALUE;
    private int failingUploads = 0;
    private int failingUploadStatus = 0;

    private static final class User {
        final String id;

        User(String id) {
            this.id = id;
        }
    }

    private static final class Session {
        final String id = UUID.randomUUID().toString();
        final String userId;
        final String inferenceType;
        final String timezone;
        final Instant start;
        String state = "OPEN";
        Instant end;
        Instant unexpectedEnd;
        // Per epoch sequence: sleep stage, breath stage, snoring stage.
        final TreeMap<Integer, int[]> epochs = new TreeMap<>();

        Session(String userId, String inferenceType, String timezone, Instant start) {
            this.userId = userId;
            this.inferenceType = inferenceType;
            this.timezone = timezone;
            this.start = start;
        }
    }

    private ApiServerStandIn(String... apiKeys) throws IOException {
        this.apiKeys = new HashSet<>(Arrays.asList(apiKeys));
        SecureRandom random = new SecureRandom();
        for (String[] model : new String[][]{{"feature_extractor", "4000"}, {"classifier", "20000"}}) {
            byte[] bytes = new byte[Integer.parseInt(model[1])];
            random.nextBytes(bytes);
            models.put(model[0], bytes);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on a free port of 127.0.0.1 that accepts the given API keys. */
    public static ApiServerStandIn start(String... apiKeys) throws IOException {
        return new ApiServerStandIn(apiKeys);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- what a test may set or read ----

    /** Fixes the server's clock; null goes back to the real time. */
    public synchronized void setNow(Instant instant) {
        now = instant;
    }

    /** The model's pre-signed URLs are refused with 403 while set. */
    public synchronized void refuseModels(boolean refuse) {
        refuseModels = refuse;
    }

    /** Ranged model requests from the given count on (counting from 0) are answered 404. */
    public synchronized void failModelRangesFrom(int count) {
        failModelRangesFrom = count;
    }

    /** The next count mel uploads are answered with the given status. */
    public synchronized void failUploads(int count, int status) {
        failingUploads = count;
        failingUploadStatus = status;
    }

    public synchronized int modelRangeRequests() {
        return modelRangeRequests;
    }

    public synchronized boolean hasUser(String userId) {
        return users.containsKey(userId);
    }

    /** The session as its report shows it, or null when there is none. */
    public synchronized JSONObject session(String sessionId) {
        Session session = sessions.get(sessionId);
        return session == null ? null : sessionJson(session);
    }

    /** The sequence numbers of the epochs uploaded to the session, in order. */
    public synchronized List<Integer> uploadedSequences(String sessionId) {
        return new ArrayList<>(sessions.get(sessionId).epochs.keySet());
    }

    // ---- HTTP ----

    private static final class Reply extends Exception {
        final int status;
        final JSONObject body;

        Reply(int status, String detail, Object result) {
            super(detail);
            this.status = status;
            this.body = new JSONObject();
            try {
                body.put("detail", detail == null ? JSONObject.NULL : detail);
                body.put("result", result == null ? JSONObject.NULL : result);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/models/")) {
                serveModel(exchange, path.substring("/models/".length()));
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            Reply reply;
            try {
                synchronized (this) {
                    route(exchange, path, body);
                }
                reply = new Reply(404, "Not found", null);
            } catch (Reply r) {
                reply = r;
            } catch (JSONException | IllegalArgumentException e) {
                reply = new Reply(400, e.getMessage(), null);
            }
            byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String path, byte[] body) throws Reply, JSONException {
        if (!apiKeys.contains(exchange.getRequestHeaders().getFirst("x-api-key"))) {
            throw new Reply(401, "Invalid API key", null);
        }
        String method = exchange.getRequestMethod();
        String[] p = path.substring(1).split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String userHeader = exchange.getRequestHeaders().getFirst("x-user-id");
        String timezone = exchange.getRequestHeaders().getFirst("timezone");
        if (path.equals("/ai/v1/users") && method.equals("POST")) {
            User user = new User(UUID.randomUUID().toString());
            users.put(user.id, user);
            throw new Reply(201, "User created", new JSONObject().put("user_id", user.id));
        }
        if (p.length == 4 && path.startsWith("/ai/v1/users/")) {
            User user = user(p[3]);
            if (method.equals("DELETE")) {
                users.remove(user.id);
                sessions.values().removeIf(s -> s.userId.equals(user.id));
                throw new Reply(200, "User deleted", null);
            }
            Session last = null;
            for (Session s : sessions.values()) if (s.userId.equals(user.id)) last = s;
            JSONObject info = new JSONObject().put("user_id", user.id);
            if (last != null) {
                info.put("last_session_info", new JSONObject()
                        .put("session_id", last.id).put("state", last.state).put("inference_type", last.inferenceType)
                        .put("start_time", ISO.format(last.start)).put("end_time", last.end == null ? JSONObject.NULL : ISO.format(last.end)));
            }
            throw new Reply(200, null, info);
        }
        if (path.equals("/ai/v1/sessions") && method.equals("POST")) {
            User user = user(userHeader);
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            for (Session s : sessions.values()) {
                if (s.userId.equals(user.id) && s.state.equals("OPEN")) {
                    if (!request.optBoolean("force_create")) throw new Reply(409, "An open session exists", null);
                    s.state = "CLOSED";
                    s.unexpectedEnd = now();
                    s.end = now();
                }
            }
            String type = request.getString("upload_data_type");
            if (!type.equals("MEL_V2") && !type.equals("ON_DEVICE")) throw new Reply(422, "Unknown upload_data_type " + type, null);
            Session session = new Session(user.id, type, timezone == null ? "UTC" : timezone, now());
            sessions.put(session.id, session);
            throw new Reply(201, "Session created", new JSONObject().put("session_id", session.id));
        }
        if (p.length == 6 && path.startsWith("/ai/v2/sessions/") && p[4].equals("mel-data") && method.equals("POST")) {
            if (failingUploads > 0) {
                failingUploads--;
                throw new Reply(failingUploadStatus, "Upload refused", null);
            }
            Session session = ownSession(p[3], userHeader);
            if (!session.state.equals("OPEN")) throw new Reply(403, "Session is " + session.state, null);
            if (!session.inferenceType.equals("MEL_V2")) throw new Reply(400, "Session takes no mel data", null);
            byte[] file = Multipart.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body).get("melspectrogram");
            if (file == null) throw new Reply(422, "melspectrogram is missing", null);
            session.epochs.put(Integer.parseInt(p[5]), classify(Npy.read(file)));
            throw new Reply(201, "Uploaded", null);
        }
        if (p.length == 5 && path.startsWith("/ai/v1/sessions/") && method.equals("POST")) {
            Session session = ownSession(p[3], userHeader);
            if (!session.state.equals("OPEN")) throw new Reply(403, "Session is " + session.state, null);
            if (p[4].equals("close")) {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                close(session, request.getInt("unexpected") != 0,
                        request.has("session_end_time") ? Instant.parse(request.getString("session_end_time")) : now());
                throw new Reply(200, "Session closed", new JSONObject().put("session_id", session.id));
            }
            if (p[4].equals("close-on-device")) {
                Map<String, byte[]> parts = Multipart.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                Npy stages = Npy.read(required(parts, "sleep_stage_logits"));
                Npy osa = Npy.read(required(parts, "osa_logits"));
                Npy snoring = Npy.read(required(parts, "snoring_logits"));
                if (stages.columns != 4 || osa.columns != 3 || snoring.columns != 2 || osa.rows != stages.rows || snoring.rows != stages.rows) {
                    throw new Reply(422, "Logit shapes do not match", null);
                }
                for (int i = 0; i < stages.rows; i++) {
                    session.epochs.put(i, new int[]{argmax(stages, i), argmax(osa, i), argmax(snoring, i)});
                }
                close(session, "1".equals(new String(required(parts, "unexpected"), StandardCharsets.UTF_8)), now());
                throw new Reply(200, "Session closed", new JSONObject().put("session_id", session.id));
            }
        }
        if (p.length == 4 && path.startsWith("/ai/v1/sessions/") && method.equals("DELETE")) {
            sessions.remove(ownSession(p[3], userHeader).id);
            throw new Reply(200, "Session deleted", null);
        }
        if (p.length == 4 && path.startsWith("/data/v3/sessions/") && method.equals("GET")) {
            throw new Reply(200, null, report(ownSession(p[3], userHeader)));
        }
        if (path.equals("/data/v1/sessions") && method.equals("GET")) {
            throw new Reply(200, null, new JSONObject().put("sleep_session_list", sessionList(user(userHeader), query)));
        }
        if (p.length == 5 && path.startsWith("/data/v1/users/") && p[4].equals("average-stats") && method.equals("GET")) {
            throw new Reply(200, null, averageReport(user(p[3]), query, timezone));
        }
        if (path.equals("/ai/v1/ai-models/presigned-urls") && method.equals("GET")) {
            if (refuseModels) throw new Reply(403, "On-device analysis is not allowed for this key", null);
            JSONObject result = new JSONObject();
            for (String name : new String[]{"feature_extractor", "classifier"}) {
                result.put(name, new JSONObject().put("model_name", query.get("name") + "_" + name)
                        .put("issued_at", ISO.format(now())).put("expires_at", ISO.format(now().plus(1, ChronoUnit.HOURS)))
                        .put("presigned_url", baseUrl() + "/models/" + name + "?signature=" + UUID.randomUUID()));
            }
            throw new Reply(200, null, result);
        }
        if (path.equals("/ai/v1/auth/challenge") && method.equals("GET")) {
            User user = user(userHeader);
            String challenge = UUID.randomUUID().toString();
            challenges.put(user.id, challenge);
            throw new Reply(200, null, new JSONObject().put("challenge", challenge));
        }
        if (path.equals("/ai/v1/auth/app-attest/play-integrity") && method.equals("POST")) {
            User user = user(userHeader);
            String token = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("integrity_token");
            String challenge = challenges.remove(user.id);
            if (challenge == null || !challenge.equals(PlayIntegrityStandIn.requestHashOf(token))) {
                throw new Reply(403, "Integrity token is not valid for this challenge", null);
            }
            throw new Reply(200, null, new JSONObject().put("feature_extractor_key", featureExtractorKey).put("classifier_key", classifierKey));
        }
    }

    private void serveModel(HttpExchange exchange, String name) throws IOException {
        byte[] model = models.get(name);
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status;
        byte[] bytes = new byte[0];
        synchronized (this) {
            status = model == null ? 404 : range == null || !range.startsWith("bytes=") ? 416 : 206;
            if (status == 206 && modelRangeRequests++ >= failModelRangesFrom) status = 404;
        }
        if (status == 206) {
            String[] bounds = range.substring(6).split("-");
            int first = Integer.parseInt(bounds[0]);
            int last = Math.min(Integer.parseInt(bounds[1]), model.length - 1);
            bytes = Arrays.copyOfRange(model, first, last + 1);
            exchange.getResponseHeaders().set("ETag", "\"" + name + "-" + Integer.toHexString(Arrays.hashCode(model)) + "\"");
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + model.length);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    // ---- state ----

    private Instant now() {
        return now != null ? now : Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }

    private User user(String userId) throws Reply {
        User user = userId == null ? null : users.get(userId);
        if (user == null) throw new Reply(404, "User not found", null);
        return user;
    }

    private Session ownSession(String sessionId, String userId) throws Reply {
        Session session = sessions.get(sessionId);
        if (session == null || !session.userId.equals(user(userId).id)) throw new Reply(404, "Session not found", null);
        return session;
    }

    private static byte[] required(Map<String, byte[]> parts, String name) throws Reply {
        byte[] part = parts.get(name);
        if (part == null) throw new Reply(422, name + " is missing", null);
        return part;
    }

    private void close(Session session, boolean unexpected, Instant end) {
        session.state = "CLOSED";
        session.end = end;
        if (unexpected) session.unexpectedEnd = end;
    }

    private static int argmax(Npy logits, int row) {
        int best = 0;
        for (int c = 1; c < logits.columns; c++) if (logits.at(row, c) > logits.at(row, best)) best = c;
        return best;
    }

    /**
     * The plain rule that stands for the server's analysis of one epoch's log-mel spectrogram
     * (frames x bands): sleep stage by the mean level (wake above 2, REM above 0, light above -4,
     * else deep); breath by how far the level of five stretches of time strays from the mean;
     * snoring when the lowest bands are well above the highest.
     */
    static int[] classify(Npy mel) {
        double mean = 0;
        for (float v : mel.values) mean += v;
        mean /= mel.values.length;
        int stage = mean > 2 ? 0 : mean > 0 ? 3 : mean > -4 ? 1 : 2;
        double spread = 0;
        int stretch = mel.rows / 5;
        for (int s = 0; s < 5; s++) {
            double level = 0;
            int rows = s == 4 ? mel.rows - 4 * stretch : stretch;
            for (int r = s * stretch; r < s * stretch + rows; r++) for (int c = 0; c < mel.columns; c++) level += mel.at(r, c);
            spread += Math.abs(level / (rows * mel.columns) - mean) / 5;
        }
        int breath = spread < 0.5 ? 0 : spread < 2 ? 1 : 2;
        int group = mel.columns / 8;
        double low = 0, high = 0;
        for (int r = 0; r < mel.rows; r++) {
            for (int c = 0; c < group; c++) {
                low += mel.at(r, c);
                high += mel.at(r, mel.columns - 1 - c);
            }
        }
        int snoring = (low - high) / (mel.rows * group) > 3 ? 1 : 0;
        return new int[]{stage, breath, snoring};
    }

    // ---- reports ----

    private JSONObject sessionJson(Session s) {
        try {
            JSONArray sleep = new JSONArray(), breath = new JSONArray(), snoring = new JSONArray();
            int count = s.epochs.isEmpty() ? 0 : s.epochs.lastKey() + 1;
            for (int i = 0; i < count; i++) {
                int[] e = s.epochs.get(i);
                sleep.put(e == null ? -1 : e[0]);
                breath.put(e == null ? -1 : e[1]);
                snoring.put(e == null ? -1 : e[2]);
            }
            return new JSONObject().put("id", s.id).put("state", s.state).put("start_time", ISO.format(s.start))
                    .put("end_time", s.end == null ? JSONObject.NULL : ISO.format(s.end))
                    .put("unexpected_end_time", s.unexpectedEnd == null ? JSONObject.NULL : ISO.format(s.unexpectedEnd))
                    .put("created_timezone", s.timezone)
                    .put("sleep_stages", sleep).put("breath_stages", breath).put("snoring_stages", snoring);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject report(Session s) throws JSONException {
        int count = s.epochs.isEmpty() ? 0 : s.epochs.lastKey() + 1;
        return new JSONObject()
                .put("missing_data_ratio", count == 0 ? 1.0 : 1.0 - (double) s.epochs.size() / count)
                .put("peculiarities", new JSONArray())
                .put("timezone", s.timezone)
                .put("session", sessionJson(s))
                .put("stat", stat(s));
    }

    /** Stats of a session, computed from its epochs' stages; null before any epoch. */
    private Object stat(Session s) throws JSONException {
        if (s.epochs.isEmpty()) return JSONObject.NULL;
        int count = s.epochs.lastKey() + 1;
        int[] stageEpochs = new int[4];
        int unstable = 0, snoringEpochs = 0, snoringCount = 0, wasoCount = 0, longestWaso = 0, run = 0;
        int firstSleep = -1, lastSleep = -1;
        boolean snoringBefore = false;
        for (int i = 0; i < count; i++) {
            int[] e = s.epochs.get(i);
            if (e == null) continue;
            stageEpochs[e[0]]++;
            if (e[1] > 0) unstable++;
            if (e[2] == 1) {
                snoringEpochs++;
                if (!snoringBefore) snoringCount++;
            }
            snoringBefore = e[2] == 1;
            if (e[0] != 0) {
                if (firstSleep < 0) firstSleep = i;
                lastSleep = i;
            }
        }
        for (int i = Math.max(firstSleep, 0); i <= lastSleep; i++) {
            int[] e = s.epochs.get(i);
            if (e != null && e[0] == 0) {
                run++;
                longestWaso = Math.max(longestWaso, run * EPOCH_SECONDS);
            } else {
                if (run > 0) wasoCount++;
                run = 0;
            }
        }
        int analysed = s.epochs.size();
        int inSleep = analysed - stageEpochs[0];
        JSONObject stat = new JSONObject()
                .put("time_in_bed", count * EPOCH_SECONDS)
                .put("time_in_sleep", inSleep * EPOCH_SECONDS)
                .put("time_in_wake", stageEpochs[0] * EPOCH_SECONDS)
                .put("time_in_light", stageEpochs[1] * EPOCH_SECONDS)
                .put("time_in_deep", stageEpochs[2] * EPOCH_SECONDS)
                .put("time_in_rem", stageEpochs[3] * EPOCH_SECONDS)
                .put("time_in_stable_breath", (analysed - unstable) * EPOCH_SECONDS)
                .put("time_in_unstable_breath", unstable * EPOCH_SECONDS)
                .put("time_in_snoring", snoringEpochs * EPOCH_SECONDS)
                .put("time_in_no_snoring", (analysed - snoringEpochs) * EPOCH_SECONDS)
                .put("snoring_count", snoringCount)
                .put("sleep_efficiency", (double) inSleep / count)
                .put("wake_ratio", (double) stageEpochs[0] / analysed)
                .put("sleep_ratio", (double) inSleep / analysed)
                .put("light_ratio", (double) stageEpochs[1] / analysed)
                .put("deep_ratio", (double) stageEpochs[2] / analysed)
                .put("rem_ratio", (double) stageEpochs[3] / analysed)
                .put("stable_breath_ratio", (double) (analysed - unstable) / analysed)
                .put("unstable_breath_ratio", (double) unstable / analysed)
                .put("snoring_ratio", (double) snoringEpochs / analysed)
                .put("no_snoring_ratio", (double) (analysed - snoringEpochs) / analysed)
                .put("waso_count", wasoCount)
                .put("longest_waso", longestWaso);
        if (firstSleep >= 0) {
            stat.put("sleep_latency", firstSleep * EPOCH_SECONDS)
                    .put("wakeup_latency", (count - 1 - lastSleep) * EPOCH_SECONDS)
                    .put("time_in_sleep_period", (lastSleep - firstSleep + 1) * EPOCH_SECONDS)
                    .put("sleep_time", ISO.format(s.start.plusSeconds((long) firstSleep * EPOCH_SECONDS)))
                    .put("wake_time", ISO.format(s.start.plusSeconds((long) (lastSleep + 1) * EPOCH_SECONDS)));
        }
        return stat;
    }

    private static LocalDate localDate(Instant instant, String timezone) {
        return instant.atZone(ZoneId.of(timezone == null ? "UTC" : timezone)).toLocalDate();
    }

    private List<Session> inRange(User user, String from, String to, String timezone) {
        LocalDate first = LocalDate.parse(from), last = LocalDate.parse(to);
        List<Session> found = new ArrayList<>();
        for (Session s : sessions.values()) {
            LocalDate date = localDate(s.start, timezone != null ? timezone : s.timezone);
            if (s.userId.equals(user.id) && !date.isBefore(first) && !date.isAfter(last)) found.add(s);
        }
        return found;
    }

    private JSONArray sessionList(User user, Map<String, String> query) throws JSONException {
        List<Session> found = inRange(user, query.get("date_gte"), query.get("date_lte"), null);
        found.sort(Comparator.comparing((Session s) -> s.start));
        if ("DESC".equalsIgnoreCase(query.get("order_by"))) java.util.Collections.reverse(found);
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
        JSONArray list = new JSONArray();
        for (Session s : found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()))) {
            list.put(new JSONObject().put("session_id", s.id).put("state", s.state)
                    .put("session_start_time", ISO.format(s.start))
                    .put("session_end_time", s.end == null ? JSONObject.NULL : ISO.format(s.end))
                    .put("unexpected_end_time", s.unexpectedEnd == null ? JSONObject.NULL : ISO.format(s.unexpectedEnd))
                    .put("created_timezone", s.timezone)
                    .put("last_received_seq_num", s.epochs.isEmpty() ? JSONObject.NULL : s.epochs.lastKey())
                    .put("time_in_bed", s.epochs.isEmpty() ? 0 : (s.epochs.lastKey() + 1) * EPOCH_SECONDS));
        }
        return list;
    }

    private static final String[] AVERAGED = {"sleep_latency", "wakeup_latency", "time_in_bed", "time_in_sleep_period",
            "time_in_sleep", "time_in_wake", "time_in_light", "time_in_deep", "time_in_rem", "time_in_stable_breath",
            "time_in_unstable_breath", "time_in_snoring", "time_in_no_snoring", "waso_count", "longest_waso", "snoring_count",
            "sleep_efficiency", "wake_ratio", "sleep_ratio", "light_ratio", "deep_ratio", "rem_ratio", "stable_breath_ratio",
            "unstable_breath_ratio", "snoring_ratio", "no_snoring_ratio"};

    private JSONObject averageReport(User user, Map<String, String> query, String timezone) throws JSONException {
        List<Session> found = inRange(user, query.get("start_date"), query.get("end_date"), timezone);
        JSONArray slept = new JSONArray(), neverSlept = new JSONArray();
        Map<String, Double> sums = new HashMap<>();
        long startSeconds = 0, endSeconds = 0;
        int counted = 0;
        for (Session s : found) {
            if (!s.state.equals("CLOSED")) continue;
            Object stat = stat(s);
            JSONObject base = new JSONObject().put("id", s.id).put("start_time", ISO.format(s.start))
                    .put("end_time", ISO.format(s.end)).put("completed_time", ISO.format(s.end));
            if (stat == JSONObject.NULL || !((JSONObject) stat).has("sleep_latency")) {
                neverSlept.put(base);
                continue;
            }
            JSONObject sessionStat = (JSONObject) stat;
            base.put("created_timezone", s.timezone);
            for (java.util.Iterator<String> names = sessionStat.keys(); names.hasNext(); ) {
                String name = names.next();
                base.put(name, sessionStat.get(name));
            }
            slept.put(base);
            for (String name : AVERAGED) sums.merge(name, sessionStat.optDouble(name, 0), Double::sum);
            startSeconds += s.start.atZone(ZoneOffset.UTC).toLocalTime().toSecondOfDay();
            endSeconds += s.end.atZone(ZoneOffset.UTC).toLocalTime().toSecondOfDay();
            counted++;
        }
        Object average = JSONObject.NULL;
        if (counted > 0) {
            JSONObject stats = new JSONObject();
            for (String name : AVERAGED) {
                double value = sums.get(name) / counted;
                stats.put(name, name.endsWith("ratio") || name.equals("sleep_efficiency") ? value : (Object) Math.round(value));
            }
            stats.put("start_time", java.time.LocalTime.ofSecondOfDay(startSeconds / counted).toString())
                    .put("end_time", java.time.LocalTime.ofSecondOfDay(endSeconds / counted).toString())
                    .put("sleep_time", java.time.LocalTime.ofSecondOfDay((startSeconds / counted + sums.get("sleep_latency").longValue() / counted) % 86400).toString())
                    .put("wake_time", java.time.LocalTime.ofSecondOfDay((endSeconds / counted) % 86400).toString());
            average = stats;
        }
        return new JSONObject()
                .put("period", new JSONObject().put("timezone", timezone == null ? "UTC" : timezone)
                        .put("start_date", query.get("start_date")).put("end_date", query.get("end_date")))
                .put("peculiarities", new JSONArray())
                .put("average_stats", average)
                .put("slept_sessions", slept)
                .put("never_slept_sessions", neverSlept);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }
}
