// State of the Play Integrity stand-in: it issues no token (unpaid) until a test's own call sets
// it to, and it remembers which request hash each token it issued is bound to, so the API server
// stand-in can verify a token against the challenge it gave.
package ai.asleep.stubs;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayIntegrityStandIn {
    private static volatile boolean issuing = false;
    private static final Map<String, String> requestHashByToken = new ConcurrentHashMap<>();

    private PlayIntegrityStandIn() {
    }

    /** Only a test calls this; the default answers unpaid. */
    public static void setIssuing(boolean issue) {
        issuing = issue;
    }

    public static String issue(String requestHash) {
        if (!issuing || requestHash == null) return null;
        String token = UUID.randomUUID().toString();
        requestHashByToken.put(token, requestHash);
        return token;
    }

    /** The request hash the token was issued for, or null for a token this stand-in never issued. */
    public static String requestHashOf(String token) {
        return token == null ? null : requestHashByToken.get(token);
    }
}
