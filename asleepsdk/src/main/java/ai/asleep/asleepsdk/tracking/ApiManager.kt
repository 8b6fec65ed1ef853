/*
 * Wraps the tracking service's HTTP endpoints for users, sleep sessions, reports, device
 * attestation and on-device model files, each as one blocking OkHttp call that returns a
 * TrackingResult. A service call builds a request with the API key, time-zone and user-agent
 * headers (and in most cases the SDK version), executes it synchronously on apiClient, reads the
 * body as a string, deserializes it with Gson into ApiResponse<T>, and returns the HTTP status,
 * the response's detail text and, where one exists, the typed result. Failures come back in the
 * status field instead of being thrown: 0 for a network or I/O failure, and -1 for unparseable
 * JSON or missing logit files. A null return means the URL could not be built or, for
 * deleteSession, that no user ID was given.
 */
package ai.asleep.asleepsdk.tracking

import ai.asleep.asleepsdk.data.ApiResponse
import ai.asleep.asleepsdk.data.AttestationData
import ai.asleep.asleepsdk.data.AverageReport
import ai.asleep.asleepsdk.data.ChallengeData
import ai.asleep.asleepsdk.data.OndeviceModel
import ai.asleep.asleepsdk.data.Report
import ai.asleep.asleepsdk.data.ReportsData
import ai.asleep.asleepsdk.data.SessionId
import ai.asleep.asleepsdk.data.UserId
import ai.asleep.asleepsdk.data.UserInfo
import ai.asleep.asleepsdk.recorder.SeqFilePath
import ai.asleep.asleepsdk.util.debugLog
import ai.asleep.asleepsdk.util.errorLog
import ai.asleep.asleepsdk.util.warnLog
import ai.asleep.asleepsdk.util.getNowUTCTime
import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.util.TimeZone
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

/**
 * Takes an optional base URL and an API key, both fixed for the instance's life. The key goes out
 * in x-api-key on every service call but is never sent on the model-file requests, which use
 * caller-supplied URLs.
 */
class ApiManager(baseUrl: String?, private val apiKey: String) {
    /**
     * A null or empty argument falls back to the built-in host. Any other value is used exactly as
     * given, with no trimming or validation, because every endpoint path below is appended to it
     * by plain string concatenation.
     */
    private val baseUrl: String = if (baseUrl == null || baseUrl.isEmpty()) {
        "https://api.tracking.example"
    } else {
        baseUrl
    }
    /**
     * Both clients come from holder objects instead of being built here. apiClient carries every
     * service call. downloadClient carries only the ETag, size and byte-range requests, which send
     * no service headers.
     */
    private val apiClient: OkHttpClient = ApiHttpClientHolder.instance
    private val downloadClient: OkHttpClient = HttpClientHolder.instance

    /**
     * UTF-8 JSON media type for the bodies serialized from JSONObject in createSleepSession,
     * completeSleepSession and verifyAttestation.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Registers a new user and returns the server-assigned UserId as the payload. The error
     * handling here is repeated by most methods below: status 0 if the call or body read fails, -1
     * if the body is not valid JSON for the expected type, otherwise the real HTTP status.
     */
    fun createUserId(): TrackingResult {
        // The form has no fields, but post() still needs a non-null body, so an empty FormBody
        // stands in.
        val body = FormBody.Builder()
            .build()
        val request = Request.Builder()
            .url(baseUrl + "/ai/v1/users")
            .post(body)
            .header("x-api-key", apiKey)
            .header("x-sdk-version", "Android 3.2.0")
            .header("timezone", TimeZone.getDefault().id) // timezone
            .header("User-Agent", "AsleepSDK/3.2.0 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})")
            .build()

        debugLog("API: user join, id: null")
        val call = apiClient.newCall(request)
        // execute() runs synchronously and blocks the calling thread until the server answers or
        // the client times out. Connection failures and timeouts both arrive as IOException and
        // are reported as status 0 with no payload.
        val response: Response = try {
            call.execute()
        } catch (e: IOException) {
            warnLog("createUserId", e)
            return TrackingResult(0, "Network error occurred.", null)
        }

        val responseBody = try {
            // string() reads the entire body into memory. A failure partway through the stream is
            // also reported as status 0, even though a status line was already received.
            response.body?.string()
        } catch (e: IOException) {
            warnLog("createUserId", e)
            return TrackingResult(0, "Network error occurred.", null)
        }
        // Releases the connection. response.code is read further down after this close, which
        // works because the code is held by the Response object itself, not by the body.
        response.body?.close()
        // A missing body skips parsing and leaves apiResponse null. The result then carries only
        // the HTTP status, with a null detail and a null payload.
        val apiResponse: ApiResponse<UserId>? = if (responseBody != null) {
            try {
                val gson = Gson()
                // The TypeToken supplies the full generic type ApiResponse<UserId>, which Gson
                // cannot recover from a class literal because of erasure. Malformed JSON raises
                // JsonSyntaxException, a subclass of JsonParseException, so it is caught below.
                gson.fromJson(responseBody, createUserIdTypeToken())
            } catch (e: JsonParseException) {
                errorLog("createUserId", e)
                // A parse failure reports -1 and the parser's message even when the HTTP status
                // was a success, so the real status is not returned in this case.
                return TrackingResult(-1, e.message, null)
            }
        } else {
            null
        }

        // The status is passed through unchanged, so a 4xx or 5xx answer still returns whatever
        // detail the body held for the caller to inspect.
        val statusCode = response.code
        val resultMessage: String? = apiResponse?.detail
        val userId: UserId? = apiResponse?.result

        return TrackingResult(statusCode, resultMessage, userId)
    }

    /**
     * An anonymous subclass fixes the type argument at compile time so Gson can read it by
     * reflection. A fresh one is created on each call.
     */
    private fun createUserIdTypeToken(): TypeToken<ApiResponse<UserId>> {
        return object : TypeToken<ApiResponse<UserId>>() {}
    }

    /**
     * Fetches one user's details by GET and returns them as the UserInfo payload. userId is
     * concatenated straight into the path, so any slash or query character in it would change the
     * requested resource.
     */
    fun getUserInfo(userId: String): TrackingResult {
        val request = Request.Builder()
            .url(this.baseUrl + "/ai/v1/users/" + userId)
            .header("x-api-key", this.apiKey)
            .header("x-sdk-version", "Android 3.2.0")
            .header("timezone", TimeZone.getDefault().id) // timezone
            .header("User-Agent", "AsleepSDK/3.2.0 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})")
            .build()

        debugLog("API: user join, id: $userId")
        val call = this.apiClient.newCall(request)
        val response: Response = try {
            call.execute()
        } catch (e: IOException) {
            warnLog("getUserInfo", e)
            return TrackingResult(0, "Network error occurred.", null)
        }
        val responseBody = try {
            response.body?.string()
        } catch (e: IOException) {
            warnLog("getUserInfo", e)
            return TrackingResult(0, "Network error occurred.", null)
        }
        response.body?.close()
        val apiResponse: ApiResponse<UserInfo>? = if (responseBody != null) {
            try {
                val gson = Gson()
                gson.fromJson(responseBody, getUserInfoTypeToken())
            } catch (e: JsonParseException) {
                errorLog("getUserInfo", e)
                return TrackingResult(-1, e.message, null)
            }
        } else {
            null
        }

        val statusCode = response.code
        val resultMessage: String? = apiResponse?.detail
        val userId: UserInfo? = apiResponse?.result

        return TrackingResult(statusCode, resultMessage, userId)
    }

    private fun getUserInfoTypeToken(): TypeToken<ApiResponse<UserInfo>> {
        return object : TypeToken<ApiResponse<UserInfo>>() {}
    }

    /**
     * Opens a sleep session for the user and returns the server's SessionId as the payload. The
     * JSON body's fields depend on which arguments are given.
     */
    fun createSleepSession(userId: String?, service: String?, callbackUrl: String?, uploadDataFlag: Boolean?): TrackingResult {
        val jsonBody = JSONObject()
        // Only an explicit false selects MEL_V2. Both true and null select ON_DEVICE, so
        // uploadDataFlag = null sends "upload_data_type":"ON_DEVICE".
        if (uploadDataFlag == false) {
            jsonBody.put("upload_data_type", "MEL_V2")
        } else {
            jsonBody.put("upload_data_type", "ON_DEVICE")
        }
        if (service != null) {
            jsonBody.put("service", service)
        }
        // callback_version is added only together with a callback URL, so the two fields appear
        // together or not at all.
        if (callbackUrl != null) {
            jsonBody.put("callback_url", callbackUrl)
            jsonBody.put("callback_version", "V3")
        }
        // force_create is true on every request, whatever the arguments are.
        jsonBody.put("force_create", true)
        val body = jsonBody.toString().toRequestBody(this.jsonMediaType)

        // A null userId is sent as an empty x-user-id header instead of leaving the header out.
        // The same applies to the upload and close calls below.
        val request = Request.Builder()
            .url(this.baseUrl + "/ai/v1/sessions")
            .post(body)
            .header("x-api-key", this.apiKey)
            .header("x-user-id", userId ?: "")
            .header("x-sdk-version", "Android 3.2.0")
            .header("timezone", TimeZone.getDefault().id) // timezone
            .header("User-Agent", "AsleepSDK/3.2.0 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})")
            .build()

        debugLog("API: session - create")
        val call = this.apiClient.newCall(request)
        val response: Response = try {
            call.execute()
        } catch (e: IOException) {
            warnLog("createSleepSession", e)
            return TrackingResult(0, "Network error occurred.", null)
        }
        val responseBody = try {
            response.body?.string()
        } catch (e: IOException) {
            warnLog("createSleepSession", e)
            return TrackingResult(0, "Network error occurred.", null)
        }
        response.body?.close()
        val apiResponse: ApiResponse<SessionId>? = if (responseBody != null) {
            try {
                val gson = Gson()
                gson.fromJson(responseBody, createSleepSessionTypeToken())
            } catch (e: JsonParseException) {
                errorLog("createSleepSession", e)
                return TrackingResult(-1, e.message, null)
            }
        } else {
            null
        }

        val statusCode = response.code
        val resultMessage: String? = apiResponse?.detail
        val sessionId: SessionId? = apiResponse?.result

        return TrackingResult(statusCode, resultMessage, sessionId)
    }

    private fun createSleepSessionTypeToken(): TypeToken<ApiResponse<SessionId>> {
        return object : TypeToken<ApiResponse<SessionId>>() {}
    }

    /**
     * Posts one recorded mel-spectrogram file as a multipart form part. The file is addressed by a
     * sequence number in the URL path. Only the status and detail come back, never a payload.
     */
    fun uploadMelSpectrogramData(userId: String?, sessionId: String, seqFilePath: SeqFilePath, offset: Int): TrackingResult {
        // The file is read from disk only when the body is written inside execute(). A missing or
        // unreadable file therefore surfaces there as an IOException and is reported as status 0.
        val melSpecFile = File(seqFilePath.filePath)
        val requestBody: RequestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("melspectrogram", melSpecFile.name, melSpecFile.asRequestBody(MultipartBody.FORM))
            .build()
        // The file's own sequence number shifted by offset. For example, seqNum 4 with offset 100
        // posts to .../mel-data/104, and offset 0 keeps the file's number.
        val sequence: Int = seqFilePath.seqNum+offset
        val request = Request.Builder()
            .url(this.baseUrl + "/ai/v2/sessions/" + sessionId + "/mel-data/" + sequence)
            .post(requestBody)
            .header("x-api-key", this.apiKey)
            .header("x-user-id", userId ?: "")
            .header("x-sdk-version", "Android 3.2.0")
            .header("timezone", TimeZone.getDefault().id) // timezone
            .header("User-Agent", "AsleepSDK/3.2.0 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})")
            .build()

        debugLog("API: session id is $sessionId - upload, sequence is $sequence")
        val call = this.apiClient.newCall(request)
        val response: Response = try {
            call.execute()
        } catch (e: IOException) {
            warnLog("uploadMelSpectrogramData", e)
            return TrackingResult(0, "Network error occurred.", null)
        }
        val responseBody = try {
            response.body?.string()
        } catch (e: IOException) {
            warnLog("uploadMelSpectrogramData", e)
            return TrackingResult(0, "Network error occurred.", null)
        }
        response.body?.close()
        // The body is parsed only to extract detail and to detect malformed JSON. Its result field
        // is discarded, and the return below always has a null payload.
        val apiResponse: ApiResponse<SessionId>? = if (responseBody != null) {
            try {
                val gson = Gson()
                gson.fromJson(responseBody, uploadMelSpectrogramDataTypeToken())
            } catch (e: JsonParseException) {
                errorLog("uploadMelSpectrogramData", e)
                return TrackingResult(-1, e.message, null)
            }
        } else {
            null
        }
        val statusCode = response.code
        val resultMessage: String? = apiResponse?.detail

        return TrackingResult(statusCode, resultMessage, null)
    }

    private fun uploadMelSpectrogramDataTypeToken(): TypeToken<ApiResponse<SessionId>> {
        return object : TypeToken<ApiResponse<SessionId>>() {}
    }

    /**
     * Closes a server-processed session by sending the unexpected value as given. Only 0 adds
     * session_end_time, taken from getNowUTCTime at call time. For example, unexpected = 1 sends
     * just {"unexpected":1}.
     */
    fun completeSleepSession(userId: String?, sessionId: String, unexpected: Int): TrackingResult {
        val jsonBody = JSONObject()
            .put("unexpected", unexpected)
        if (unexpected == 0) {
            // normal
            jsonBody.put("session_end_time", getNowUTCTime())
        }
        val body = jsonBody.toString().toRequestBody(this.jsonMediaType)

        val request = Request.Builder()
            .url(this.baseUrl + "/ai/v1/sessions/" + sessionId + "/close")
            .post(body)
            .header("x-api-key", this.apiKey)
            .header("x-user-id", userId ?: "")
            .header("x-sdk-version", "Android 3.2.0")
            .header("timezone", TimeZone.getDefault().id) // timezone
            .header("User-Agent", "AsleepSDK/3.2.0 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})")
            .build()

        debugLog("API: session id is $sessionId - close")
        val call = this.apiClient.newCall(request)
        val response: Response = try {
            call.execute()
        } catch (e: IOException) {
            warnLog("completeSleepSession", e)
            return TrackingResult(0, "Network error occurred.", null)
        }
        val responseBody = try {
            response.body?.string()
        } catch (e: IOException) {
            warnLog("completeSleepSession", e)
            return TrackingResult(0, "Network error occurred.", null)
        }
        // Closes the whole Response instead of only its body. The status code read further down
        // remains available afterwards.
        response.close()
        val apiResponse: ApiResponse<SessionId>? = if (responseBody != null) {
            try {
                val gson = Gson()
                gson.fromJson(responseBody, completeSleepSessionTypeToken())
            } catch (e: JsonParseException) {
                errorLog("completeSleepSession", e)
                return TrackingResult(-1, e.message, null)
            }
        } else {
            null
        }
        val statusCode = response.code
        val resultMessage: String? = apiResponse?.detail

        return TrackingResult(statusCode, resultMessage, null)
    }

    private fun completeSleepSessionTypeToken(): TypeToken<ApiResponse<SessionId>> {
        return object : TypeToken<ApiResponse<SessionId>>() {}
    }

    /**
     * Fetches the report for one session by GET. The result type is nullable, so a body whose
     * result is null or absent yields a TrackingResult with only the status and detail.
     */
    fun getReport(userId: String?, sessionId: String): TrackingResult {
        val request = Request.Builder()
            .url(baseUrl + "/data/v3/sessions/" + sessionId)
            .header("x-api-key", apiKey)
            .header("x-user-id", userId ?: "")
            .header("x-sdk-version", "Android 3.2.0")
            .header("timezone", TimeZone.getDefault().id) // timezone
            .header("User-Agent", "AsleepSDK/3.2.0 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})")
            .build()

        val call = apiClient.newCall(request)
        val response: Response = try {
            call.execute()
        } catch (e: IOException) { // Timeout would be also handled here
            warnLog("getReport", e)
            return TrackingResult(0, "Network error occurred.", null)
        }
        val responseBody = try {
            response.body?.string()
        } catch (e: IOException) {
            warnLog("getReport", e)
            return TrackingResult(0, "Network error occurred.", null)
        }
        response.close()
        val apiResponse: ApiResponse<Report?>? = if (responseBody != null) {
            try {
                val gson = Gson()
                gson.fromJson(responseBody, getReportTypeToken())
            } catch (e: JsonParseException) {
                errorLog("getReport", e)
                return TrackingResult(-1, e.message, null)
            }
        } else {
            null
        }
        val statusCode = response.code
        val resultMessage: String? = apiResponse?.detail
        val report: Report? = apiResponse?.result

        return TrackingResult(statusCode, resultMessage, report)
    }

    private fun getReportTypeToken(): TypeToken<ApiResponse<Report?>> {
        return object : TypeToken<ApiResponse<Report?>>() {}
    }

    /**
     * Lists the user's sessions within a date window, with ordering and paging. When the base URL
     * cannot be parsed into an HttpUrl, it returns null without sending any request.
     */
    fun getReportsTask(userId: String, fromDate: String, toDate: String, orderBy: String, offset: Int, limit: Int): TrackingResult? {
        // addQueryParameter percent-encodes each value, unlike the concatenated path segments
        // elsewhere. For example, offset 20 and limit 10 append offset=20&limit=10 after the date
        // and order parameters. The date strings are passed through unchanged.
        val httpUrl: HttpUrl? = (baseUrl + "/data/v1/sessions").toHttpUrlOrNull()?.newBuilder()
            ?.addQueryParameter("date_gte", fromDate)
            ?.addQueryParameter("date_lte", toDate)
            ?.addQueryParameter("order_by", orderBy)
            ?.addQueryParameter("offset", offset.toString())
            ?.addQueryParameter("limit", limit.toString())
            ?.build()
        if (httpUrl != null) {
            val request = Request.Builder()
                .url(httpUrl)
                .header("x-api-key", apiKey)
                .header("x-user-id", userId)
                .header("x-sdk-version", "Android 3.2.0")
                .header("timezone", TimeZone.getDefault().id) // timezone
                .header("User-Agent", "AsleepSDK/3.2.0 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})")
                .build()

            val call = apiClient.newCall(request)
            val response: Response = try {
                call.execute()
            } catch (e: IOException) { // Timeout would be also handled here
                warnLog("getReportsTask", e)
                return TrackingResult(0, "Network error occurred.", null)
            }

            val responseBody = try {
                response.body?.string()
            } catch (e: IOException) {
                warnLog("getReportsTask", e)
                return TrackingResult(0, "Network error occurred.", null)
            }
            response.close()
            // The result is nullable, so a successful answer without a result field gives a status
            // and detail with a null payload.
            val apiResponse: ApiResponse<ReportsData?>? = if (responseBody != null) {
                try {
                    val gson = Gson()
                    gson.fromJson(responseBody, getReportsTaskTypeToken())
                } catch (e: JsonParseException) {
                    errorLog("getReportsTask", e)
                    return TrackingResult(-1, e.message, null)
                }
            } else {
                null
            }

            val statusCode = response.code
            val resultMessage: String? = apiResponse?.detail
            val reports: ReportsData? = apiResponse?.result

            return TrackingResult(statusCode, resultMessage, reports)
        }
        return null
    }

    private fun getReportsTaskTypeToken(): TypeToken<ApiResponse<ReportsData?>> {
        return object : TypeToken<ApiResponse<ReportsData?>>() {}
    }

    /**
     * Requests average statistics between start_date and end_date. userId goes into the path
     * instead of an x-user-id header. The method returns null without a request if the assembled
     * string does not parse as a URL.
     */
    fun getAverageReport(userId: String, fromDate: String, toDate: String): TrackingResult? {
        val httpUrl: HttpUrl? = (baseUrl + "/data/v1/users/" + userId + "/average-stats").toHttpUrlOrNull()?.newBuilder()
            ?.addQueryParameter("start_date", fromDate)
            ?.addQueryParameter("end_date", toDate)
            ?.build()
        if (httpUrl != null) {
            val request = Request.Builder()
                .url(httpUrl)
                .header("x-api-key", apiKey)
                .header("x-sdk-version", "Android 3.2.0")
                .header("timezone", TimeZone.getDefault().id) // timezone
                .header("User-Agent", "AsleepSDK/3.2.0 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})")
                .build()

            val call = apiClient.newCall(request)
            val response: Response = try {
                call.execute()
            } catch (e: IOException) { // Timeout would be also handled here
                warnLog("getAverageReport", e)
                return TrackingResult(0, "Network error occurred.", null)
            }

            val responseBody = try {
                response.body?.string()
            } catch (e: IOException) {
                warnLog("getAverageReport", e)
                return TrackingResult(0, "Network error occurred.", null)
            }
            response.close()
            val apiResponse: ApiResponse<AverageReport?>? = if (responseBody != null) {
                try {
                    val gson = Gson()
                    gson.fromJson(responseBody, getAverageReportTypeToken())
                } catch (e: JsonParseException) {
                    errorLog("getAverageReport", e)
                    return TrackingResult(-1, e.message, null)
                }
            } else {
                null
            }

            val statusCode = response.code
            val resultMessage: String? = apiResponse?.detail
            val averageReport: AverageReport? = apiResponse?.result

            return TrackingResult(statusCode, resultMessage, averageReport)
        }
        return null
    }

    private fun getAverageReportTypeToken(): TypeToken<ApiResponse<AverageReport?>> {
        return object : TypeToken<ApiResponse<AverageReport?>>() {}
    }

    /**
     * Deletes one session. A null userId returns null before any request is built, so callers must
     * handle a null result separately from a TrackingResult with status 0 or -1.
     */
    fun deleteSession(userId: String?, sessionId: String): TrackingResult? {
        if (userId == null) return null
        val request = Request.Builder()
            .url(this.baseUrl + "/ai/v1/sessions/" + sessionId)
            .delete()
            .header("x-api-key", this.apiKey)
            .header("x-user-id", userId)
            .header("x-sdk-version", "Android 3.2.0")
            .header("timezone", TimeZone.getDefault().id) // timezone
            .header("User-Agent", "AsleepSDK/3.2.0 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})")
            .build()

        val call = apiClient.newCall(request)
        val response: Response = try {
            call.execute()
        } catch (e: IOException) { // Timeout would be also handled here
            warnLog("deleteSession", e)
            return TrackingResult(0, "Network error occurred.", null)
        }

        val responseBody = try {
            response.body?.string()
        } catch (e: IOException) {
            warnLog("deleteSession", e)
            return TrackingResult(0, "Network error occurred.", null)
        }
        response.body?.close()
        // The Void result type means no payload is ever produced. Only the status and detail carry
        // information.
        val apiResponse: ApiResponse<Void>? = if (responseBody != null) {
            try {
                val gson = Gson()
                gson.fromJson(responseBody, deleteSessionTypeToken())
            } catch (e: JsonParseException) {
                errorLog("deleteSession", e)
                return TrackingResult(-1, e.message, null)
            }
        } else {
            null
        }

        val statusCode = response.code
        val resultMessage: String? = apiResponse?.detail
        val result: Void? = apiResponse?.result

        return TrackingResult(statusCode, resultMessage, result)
    }

    private fun deleteSessionTypeToken(): TypeToken<ApiResponse<Void>> {
        return object : TypeToken<ApiResponse<Void>>() {}
    }

    /**
     * Deletes a user by putting the ID in the path. Unlike the session calls, it sends no
     * x-user-id header.
     */
    fun deleteUserId(userId: String): TrackingResult {
        val request = Request.Builder()
            .url(this.baseUrl + "/ai/v1/users/" + userId)
            .delete()
            .header("x-api-key", this.apiKey)
            .header("x-sdk-version", "Android 3.2.0")
            .header("timezone", TimeZone.getDefault().id) // timezone
            .header("User-Agent", "AsleepSDK/3.2.0 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})")
            .build()

        debugLog("API: user delete, id: $userId")
        val call = this.apiClient.newCall(request)
        val response: Response = try {
            call.execute()
        } catch (e: IOException) {
            warnLog("deleteUserId", e)
            return TrackingResult(0, "Network error occurred.", null)
        }
        val responseBody = try {
            response.body?.string()
        } catch (e: IOException) {
            warnLog("deleteUserId", e)
            return TrackingResult(0, "Network error occurred.", null)
        }
        response.body?.close()
        val apiResponse: ApiResponse<Void>? = if (responseBody != null) {
            try {
                val gson = Gson()
                gson.fromJson(responseBody, deleteUserIdTypeToken())
            } catch (e: JsonParseException) {
                errorLog("deleteUserId", e)
                return TrackingResult(-1, e.message, null)
            }
        } else {
            null
        }

        val statusCode = response.code
        val resultMessage: String? = apiResponse?.detail
        val result: Void? = apiResponse?.result

        return TrackingResult(statusCode, resultMessage, result)
    }

    private fun deleteUserIdTypeToken(): TypeToken<ApiResponse<Void>> {
        return object : TypeToken<ApiResponse<Void>>() {}
    }

    /**
     * Asks the service for download URLs for the named on-device model and returns them as an
     * OndeviceModel payload. It returns null when the endpoint URL cannot be built.
     */
    fun getModelPreSignedURLs(modelName: String): TrackingResult? {
        val httpUrl: HttpUrl? = (baseUrl + "/ai/v1/ai-models/presigned-urls").toHttpUrlOrNull()?.newBuilder()
            ?.addQueryParameter("name", modelName)
            ?.build()
        if (httpUrl != null) {
            val request = Request.Builder()
                .url(httpUrl)
                .header("x-api-key", apiKey)
                .header("x-sdk-version", "Android 3.2.0")
                .header("timezone", TimeZone.getDefault().id) // timezone
                .header("User-Agent", "AsleepSDK/3.2.0 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})")
                .build()

            val call = apiClient.newCall(request)
            // Unlike the service calls above, a single try wraps execute, the body read and the
            // parsing. The nested JsonParseException handler runs first and gives -1. Timeouts
            // (InterruptedIOException) and any other exception both give status 0.
            try {
                val response: Response = call.execute()
                val responseBody = response.body?.string()
                response.close()
                val apiResponse: ApiResponse<OndeviceModel?>? = if (responseBody != null) {
                    try {
                        val gson = Gson()
                        gson.fromJson(responseBody, getModelPreSignedURLsTypeToken())
                    } catch (e: JsonParseException) {
                        errorLog("getModelPreSignedURLs", e)
                        return TrackingResult(-1, e.message, null)
                    }
                } else {
                    null
                }

                val statusCode = response.code
                val resultMessage: String? = apiResponse?.detail
                val models: OndeviceModel? = apiResponse?.result

                return TrackingResult(statusCode, resultMessage, models)
            } catch (e: InterruptedIOException) {
                warnLog("getModelPreSignedURLs", e)
                return TrackingResult(0, "Network error occurred.", null)
            } catch (e: Exception) {
                warnLog("getModelPreSignedURLs", e)
                return TrackingResult(0, "Network error occurred.", null)
            }
        }
        return null
    }

    private fun getModelPreSignedURLsTypeToken(): TypeToken<ApiResponse<OndeviceModel?>> {
        return object : TypeToken<ApiResponse<OndeviceModel?>>() {}
    }

    /**
     * Probes a model file URL for its ETag. It requests only the first byte, so the file itself is
     * not transferred. The ETag text is returned as the message, with no payload, and the method
     * returns null when the URL does not parse.
     */
    fun getModelEtag(url: String): TrackingResult? {
        val httpUrl = url.toHttpUrlOrNull()?.newBuilder()?.build()
        if (httpUrl != null) {
            // The URL is used whole instead of being joined to baseUrl. The request sends none of
            // the service headers, only the one-byte Range.
            val request = Request.Builder()
                .url(httpUrl)
                .header("Range", "bytes=0-0")
                .build()

            val call = this.downloadClient.newCall(request)
            try {
                val response: Response = call.execute()
                // header() returns null when the server omits ETag, and toString() on that null
                // gives the text "null". Callers therefore receive that string instead of a null
                // message.
                val resultMessage: String = response.header("ETag").toString()
                response.close()
                // response.code is still readable after close. Under HTTP, a 206 answers the range
                // request, while a 200 means the server ignored the Range header.
                return TrackingResult(response.code, resultMessage, null)
            } catch (e: InterruptedIOException) {
                warnLog("getModelEtag", e)
                return TrackingResult(0, "Network error occurred.", null)
            } catch (e: Exception) {
                warnLog("getModelEtag", e)
                return TrackingResult(0, "Network error occurred.", null)
            }
        }
        return null
    }

    /**
     * Gets the model file's size from the Content-Range header of a one-byte range response. For a
     * 5,000,000-byte file, a compliant server answers "bytes 0-0/5000000", and that whole text is
     * returned unparsed as the message.
     */
    fun getModelSize(url: String): TrackingResult? {
        val httpUrl = url.toHttpUrlOrNull()?.newBuilder()?.build()
        if (httpUrl != null) {
            val request = Request.Builder()
                .url(httpUrl)
                .header("Range", "bytes=0-0")
                .build()

            val call = this.downloadClient.newCall(request)
            try {
                val response: Response = call.execute()
                // An absent Content-Range header likewise becomes the text "null". Extracting the
                // total after the slash is left to the caller.
                val resultMessage: String = response.header("Content-Range").toString()
                response.close()
                return TrackingResult(response.code, resultMessage, null)
            } catch (e: InterruptedIOException) {
                warnLog("getModelSize", e)
                return TrackingResult(0, "Network error occurred.", null)
            } catch (e: Exception) {
                warnLog("getModelSize", e)
                return TrackingResult(0, "Network error occurred.", null)
            }
        }
        return null
    }

    /**
     * Downloads the inclusive byte range from start to end. For example, start 0 and end 1048575
     * asks for 1,048,576 bytes. Because both bounds are Int, positions past Int.MAX_VALUE cannot
     * be requested.
     */
    fun downloadModelFile(url: String, start: Int, end: Int): TrackingResult? {
        val httpUrl = url.toHttpUrlOrNull()?.newBuilder()?.build()
        if (httpUrl != null) {
            val request = Request.Builder()
                .url(httpUrl)
                .header("Range", "bytes=$start-$end")
                .build()

            val call = this.downloadClient.newCall(request)
            try {
                val response: Response = call.execute()
                // The whole response body is loaded into memory and returned as the payload, with
                // a null message, whatever the status is. A non-206 answer may therefore hold an
                // error body or the full file instead of the requested slice.
                val resultByte: ByteArray? = response.body?.bytes()
                response.close()
                return TrackingResult(response.code,null, resultByte)
            } catch (e: InterruptedIOException) {
                warnLog("downloadModelFile", e)
                return TrackingResult(0, "Network error occurred.", null)
            } catch (e: Exception) {
                warnLog("downloadModelFile", e)
                return TrackingResult(0, "Network error occurred.", null)
            }
        }
        return null
    }

    /**
     * Closes a session processed on the device by uploading three logit files from filesDir as
     * multipart parts, plus an unexpected flag. Only the status and detail come back.
     */
    fun completeOndeviceSleepSession(
        userId: String?, sessionId: String,
        filesDir: File, sleepStageFileName: String?, osaFileName: String?, snoringFileName: String?,
        unexpected: Boolean = false
    ): TrackingResult {
        val requestBody: RequestBody
        // All three file names must be non-null. If any is missing, the method returns -1 with
        // "Logit file is null" before any network call. The files' existence is not checked here.
        if (sleepStageFileName != null && osaFileName != null && snoringFileName != null) {
            val sleepStageFile = File(filesDir, sleepStageFileName)
            val osaFile = File(filesDir, osaFileName)
            val snoringFFTFile = File(filesDir, snoringFileName)
            // The unexpected flag is sent as the form text "1" or "0", not as the JSON integer
            // that completeSleepSession uses. The file contents are read when the body is written
            // during execute().
            requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("sleep_stage_logits", sleepStageFile.name, sleepStageFile.asRequestBody(MultipartBody.FORM))
                .addFormDataPart("osa_logits", osaFile.name, osaFile.asRequestBody(MultipartBody.FORM))
                .addFormDataPart("snoring_logits", snoringFFTFile.name, snoringFFTFile.asRequestBody(MultipartBody.FORM))
                .addFormDataPart("unexpected", if (unexpected) "1" else "0")
                .build()
        } else {
            return TrackingResult(-1, "Logit file is null", null)
        }

        val request = Request.Builder()
            .url(this.baseUrl + "/ai/v1/sessions/" + sessionId + "/close-on-device")
            .post(requestBody)
            .header("x-api-key", this.apiKey)
            .header("x-user-id", userId ?: "")
            .header("x-sdk-version", "Android 3.2.0")
            .header("timezone", TimeZone.getDefault().id) // timezone
            .header("User-Agent", "AsleepSDK/3.2.0 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})")
            .build()

        val call = this.apiClient.newCall(request)
        val response: Response
        // Any exception from execute, not just IOException, becomes status 0. This includes a
        // failure to read one of the logit files while the request is being sent.
        try {
            response = call.execute()
        } catch (e: Exception) {
            warnLog("completeSleepSession", e)
            return TrackingResult(0, "Network error occurred.", null)
        }
        val responseBody = try {
            response.body?.string()
        } catch (e: IOException) {
            warnLog("completeSleepSession", e)
            return TrackingResult(0, "Network error occurred.", null)
        }
        response.close()
        val apiResponse: ApiResponse<SessionId>? = if (responseBody != null) {
            try {
                val gson = Gson()
                gson.fromJson(responseBody, completeOndeviceSleepSessionTypeToken())
            } catch (e: JsonParseException) {
                errorLog("completeSleepSession", e)
                return TrackingResult(-1, e.message, null)
            }
        } else {
            null
        }
        val statusCode = response.code
        val resultMessage: String? = apiResponse?.detail

        return TrackingResult(statusCode, resultMessage, null)
    }

    private fun completeOndeviceSleepSessionTypeToken(): TypeToken<ApiResponse<SessionId>> {
        return object : TypeToken<ApiResponse<SessionId>>() {}
    }

    /**
     * Fetches ChallengeData for the user by GET, with the user identified by the x-user-id header.
     * It uses the same status convention: 0 for I/O failure and -1 for unparseable JSON.
     */
    fun getChallenge(userId: String): TrackingResult {
        val request = Request.Builder()
            .url(baseUrl + "/ai/v1/auth/challenge")
            .header("x-api-key", apiKey)
            .header("x-user-id", userId)
            .header("x-sdk-version", "Android 3.2.0")
            .header("timezone", TimeZone.getDefault().id) // timezone
            .header("User-Agent", "AsleepSDK/3.2.0 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})")
            .build()

        val call = apiClient.newCall(request)
        val response: Response = try {
            call.execute()
        } catch (e: IOException) {
            warnLog("getChallenge", e)
            return TrackingResult(0, "Network error occurred.", null)
        }

        val responseBody = try {
            response.body?.string()
        } catch (e: IOException) {
            warnLog("getChallenge", e)
            return TrackingResult(0, "Network error occurred.", null)
        }
        response.close()
        val apiResponse: ApiResponse<ChallengeData?>? = if (responseBody != null) {
            try {
                val gson = Gson()
                gson.fromJson(responseBody, getChallengeTypeToken())
            } catch (e: JsonParseException) {
                errorLog("getChallenge", e)
                return TrackingResult(-1, e.message, null)
            }
        } else {
            null
        }
        val statusCode = response.code
        val resultMessage: String? = apiResponse?.detail
        val challengeData: ChallengeData? = apiResponse?.result

        return TrackingResult(statusCode, resultMessage, challengeData)
    }

    private fun getChallengeTypeToken(): TypeToken<ApiResponse<ChallengeData?>> {
        return object : TypeToken<ApiResponse<ChallengeData?>>() {}
    }

    /**
     * Sends a Play Integrity token and a production flag as JSON, and returns the parsed
     * AttestationData as the payload. This request carries no x-sdk-version header, unlike the
     * other service calls.
     */
    fun verifyAttestation(userId: String, token: String, production: Boolean): TrackingResult {
        val jsonBody = JSONObject()
        jsonBody.put("integrity_token", token)
        jsonBody.put("production", production)

        val body = jsonBody.toString().toRequestBody(this.jsonMediaType)

        val request = Request.Builder()
            .url(this.baseUrl + "/ai/v1/auth/app-attest/play-integrity")
            .post(body)
            .header("x-api-key", this.apiKey)
            .header("x-user-id", userId)
            .header("timezone", TimeZone.getDefault().id) // timezone
            .header("User-Agent", "AsleepSDK/3.2.0 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})")
            .build()

        val call = this.apiClient.newCall(request)
        // Any exception thrown by execute is reported as status 0, not only I/O failures.
        val response: Response = try {
            call.execute()
        } catch (e: Exception) {
            warnLog("verifyAttestation", e)
            return TrackingResult(0, "Network error occurred.", null)
        }
        val responseBody = try {
            response.body?.string()
        } catch (e: IOException) {
            warnLog("verifyAttestation", e)
            return TrackingResult(0, "Network error occurred.", null)
        }
        response.close()
        val apiResponse: ApiResponse<AttestationData?>? = if (responseBody != null) {
            try {
                val gson = Gson()
                gson.fromJson(responseBody, verifyAttestationTypeToken())
            } catch (e: JsonParseException) {
                errorLog("verifyAttestation", e)
                return TrackingResult(-1, e.message, null)
            }
        } else {
            null
        }
        val statusCode = response.code
        val resultMessage: String? = apiResponse?.detail
        val attestationData: AttestationData? = apiResponse?.result

        return TrackingResult(statusCode, resultMessage, attestationData)
    }

    private fun verifyAttestationTypeToken(): TypeToken<ApiResponse<AttestationData?>> {
        return object : TypeToken<ApiResponse<AttestationData?>>() {}
    }
}
