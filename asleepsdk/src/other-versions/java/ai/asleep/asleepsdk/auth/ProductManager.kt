/*
 * Registers a product with the customer API and turns every outcome into a RegistrationResult
 * instead of throwing. registerProduct first picks an auth header: the API key if one is set,
 * otherwise a bearer token issued by posting the app credentials to the token endpoint. It then
 * posts the model and identifier as JSON on a lazily built OkHttp client with 10-second timeouts
 * and no automatic retry on connection failure. The companion's ownerKey derives a device key from
 * a preferred value or from a SHA-256 hash.
 */
package ai.asleep.asleepsdk.auth

import ai.asleep.asleepsdk.data.ApiResponse
import ai.asleep.asleepsdk.data.AuthToken
import ai.asleep.asleepsdk.data.ProductRegistration
import ai.asleep.asleepsdk.data.TokenResponse
import ai.asleep.asleepsdk.tracking.RegistrationResult
import ai.asleep.asleepsdk.util.AppLog
import ai.asleep.asleepsdk.util.LogUploader
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.security.MessageDigest
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Registers a product with the customer API.
 */
class ProductManager(
    baseUrl: String?,
    val apiKey: String?,
    val appId: String?,
    val appSecret: String?,
    val environment: String?,
) {
    /**
     * A null or empty argument falls back to the built-in default host. Any other value is used as
     * given, and endpoint paths are appended to it directly.
     */
    val baseUrl: String = if (baseUrl.isNullOrEmpty()) {
        "https://api.vendor.example"
    } else {
        baseUrl
    }

    private val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * The client is built on first use and shared by the token and registration calls. The pool
     * keeps up to 5 idle connections for 30 seconds.
     */
    private val clientLazy = lazy {
        OkHttpClient.Builder()
            .retryOnConnectionFailure(false)
            .connectionPool(ConnectionPool(5, 30, TimeUnit.SECONDS))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    private fun getClient(): OkHttpClient = clientLazy.value

    /**
     * A non-empty apiKey wins. Otherwise a fresh token is issued on every call, which costs an
     * extra request and may throw TokenException.
     */
    private fun resolveAuthHeader(): Pair<String, String> {
        val key = apiKey
        if (!key.isNullOrEmpty()) {
            return "x-api-key" to key
        }
        val token = issueEphemeralToken()
        return "Authorization" to "Bearer ${token.accessToken}"
    }

    private fun issueEphemeralToken(): AuthToken {
        val body = mapOf(
            "grant_type" to "client_credentials",
            "app_id" to appId,
            "app_secret" to appSecret,
            "environment" to environment,
            "scope" to "full_access",
        )

        val request = Request.Builder()
            .url("$baseUrl/customer/v1/app/token")
            .post(gson.toJson(body).toRequestBody(jsonMediaType))
            .header("Content-Type", "application/json")
            .build()

        try {
            val response = getClient().newCall(request).execute()
            val responseBody = response.body?.string()

            // The body is read into a string before the close, so the checks below work on that
            // copy. response.code is still readable after close.
            response.close()

            // A 200 with a non-null result yields the token. 401 and 404 mean rejected app
            // credentials, and any other 4xx except 429 is also InvalidCredentials; for example, a
            // 403 falls through to the 400..499 branch. 429, 5xx and non-200 2xx or 3xx codes
            // become IssueFailed.
            return when (response.code) {
                200 -> {
                    val tokenResponse = gson.fromJson(responseBody, TokenResponse::class.java)
                        ?: throw TokenException.IssueFailed("Invalid token response")
                    if (tokenResponse.result == null) {
                        throw TokenException.IssueFailed("Invalid token response")
                    }
                    AuthToken.fromResponse(tokenResponse)
                }
                401, 404 -> {
                    LogUploader.addLog(LogUploader.Level.E, "ProductManager", "Ephemeral token ${response.code}: invalid credentials")
                    throw TokenException.InvalidCredentials("Invalid app_id or app_secret")
                }
                429 -> {
                    LogUploader.addLog(LogUploader.Level.E, "ProductManager", "Ephemeral token 429: $responseBody")
                    throw TokenException.IssueFailed("Failed to issue token: 429")
                }
                in 400..499 -> {
                    LogUploader.addLog(LogUploader.Level.E, "ProductManager", "Ephemeral token ${response.code}: $responseBody")
                    throw TokenException.InvalidCredentials("Token request rejected (${response.code})")
                }
                else -> {
                    LogUploader.addLog(LogUploader.Level.E, "ProductManager", "Ephemeral token ${response.code}: $responseBody")
                    throw TokenException.IssueFailed("Failed to issue token: ${response.code}")
                }
            }
        } catch (e: IOException) {
            throw TokenException.NetworkError("Network error: ${e.message}")
        } catch (e: TokenException) {
            // TokenExceptions thrown inside the when are rethrown unchanged here so the generic
            // handler below does not rewrap them. A malformed 200 body makes Gson throw a runtime
            // exception, which lands in that generic handler as IssueFailed.
            throw e
        } catch (e: Exception) {
            throw TokenException.IssueFailed("Unexpected error: ${e.message}")
        }
    }

    fun registerProduct(
        model: String,
        identifierType: String,
        identifierValue: String,
    ): RegistrationResult {
        val header = try {
            resolveAuthHeader()
        } catch (e: TokenException) {
            AppLog.warnLog("registerProduct: failed to issue ephemeral token", e)
            // Token failures map to the same codes used below: 0 for network errors, 401 for
            // rejected credentials, and -1 for anything else.
            return when (e) {
                is TokenException.NetworkError -> RegistrationResult(0, "Network error occurred", null)
                is TokenException.InvalidCredentials -> RegistrationResult(
                    401, e.message ?: "Unauthorized: invalid appId/appSecret", null
                )
                else -> RegistrationResult(
                    -1, e.message ?: "Failed to issue an ephemeral token", null
                )
            }
        }

        val identifierJson = JSONObject().apply {
            put("type", identifierType)
            put("value", identifierValue)
        }
        val requestJson = JSONObject().apply {
            put("model", model)
            put("identifier", identifierJson)
        }

        val request = Request.Builder()
            .url("$baseUrl/customer/v1/products")
            .post(requestJson.toString().toRequestBody(jsonMediaType))
            .header(header.first, header.second)
            .header("Content-Type", "application/json")
            .header("x-sdk-version", "Android 3.3.0")
            .header("timezone", TimeZone.getDefault().id)
            .header("User-Agent", "AsleepSDK/3.3.0 (Android ${android.os.Build.VERSION.RELEASE}; ${android.os.Build.MODEL})")
            .build()

        AppLog.debugLog("API: product - register")

        // Any failure to execute the call, I/O or otherwise, is reported as code 0 with the same
        // message.
        val response = try {
            getClient().newCall(request).execute()
        } catch (e: IOException) {
            AppLog.warnLog("registerProduct", e)
            return RegistrationResult(0, "Network error occurred", null)
        } catch (e: Exception) {
            AppLog.warnLog("registerProduct", e)
            return RegistrationResult(0, "Network error occurred", null)
        }

        // A connection lost while the body is read is a network error too.
        val responseBody = try {
            response.body?.string()
        } catch (e: IOException) {
            AppLog.warnLog("registerProduct", e)
            return RegistrationResult(0, "Network error occurred", null)
        } finally {
            // The finally block closes the response both after a successful read and after a read
            // failure. response.code is still used later, which works after close.
            response.close()
        }

        val apiResponse: ApiResponse<ProductRegistration>? = responseBody?.let {
            try {
                Gson().fromJson(it, object : TypeToken<ApiResponse<ProductRegistration>>() {}.type)
            } catch (e: JsonParseException) {
                AppLog.errorLog("registerProduct", e)
                // A body that cannot be parsed keeps its HTTP code unless it was 2xx, which
                // becomes -1 so it is not mistaken for success. The message is the first 1000
                // characters of the body, or a fixed text if the body is blank. For example, a 502
                // HTML error page yields code 502 with the page text.
                val errorCode = if (response.code in 200..299) -1 else response.code
                return RegistrationResult(
                    errorCode,
                    it.take(1000).ifBlank { "Failed to parse the registration response" },
                    null
                )
            }
        }

        // Otherwise the raw HTTP code is returned with detail and result taken from the envelope.
        // A null body, or one Gson parses to null such as an empty string, gives a null detail and
        // result.
        return RegistrationResult(
            response.code,
            apiResponse?.detail,
            apiResponse?.result,
        )
    }

    companion object {
        /**
         * Computes the owner key for a device. If [preferred] is non-empty, it is
         * used as-is. Otherwise the SHA-256 hash of [identifier] is hex-encoded.
         */
        fun ownerKey(identifier: String?, preferred: String?): String {
            // For example, ownerKey("abc", null) hashes the UTF-8 bytes of "abc" and returns 64
            // lowercase hex characters, two per digest byte. ownerKey(null, null) returns an empty
            // string.
            if (!preferred.isNullOrEmpty()) return preferred
            if (identifier.isNullOrEmpty()) return ""
            return try {
                MessageDigest.getInstance("SHA-256")
                    .digest(identifier.toByteArray())
                    .joinToString("") { "%02x".format(it) }
            } catch (e: Exception) {
                AppLog.errorLog("ownerKey", e)
                ""
            }
        }
    }
}
