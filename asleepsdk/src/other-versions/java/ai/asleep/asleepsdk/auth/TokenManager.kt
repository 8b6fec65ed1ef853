/*
 * Gets and caches an access token for one app, either by posting the app credentials to a token
 * endpoint or by posting a stored refresh token to a refresh endpoint. getAccessToken and
 * handleUnauthorized read the single stored token from TokenStorage under one shared lock. They
 * try a refresh first when an unexpired refresh token exists, fall back to issuing a new token,
 * and save the result together with appId. The two HTTP helpers turn response codes and exceptions
 * into TokenException subtypes and log failures through LogUploader. clearTokensIfAppIdChanged
 * drops a stored token whose saved app id differs from the current appId.
 */
package ai.asleep.asleepsdk.auth

import ai.asleep.asleepsdk.data.AuthToken
import ai.asleep.asleepsdk.data.TokenResponse
import ai.asleep.asleepsdk.tracking.HttpClientProvider
import ai.asleep.asleepsdk.util.LogUploader
import ai.asleep.asleepsdk.util.infoLog
import android.content.Context
import androidx.annotation.Keep
import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 토큰 관리 클래스
 * 토큰 발급, 갱신, 저장을 담당한다.
 */
@Keep
internal class TokenManager(
    context: Context,
    baseUrl: String?,
    private val appId: String,
    private val appSecret: String,
    private val environment: String?
) {
    /**
     * Endpoint paths are joined directly onto baseUrl, and the grant type and scope are fixed for
     * every issue request.
     */
    companion object {
        private const val TOKEN_ENDPOINT = "/customer/v1/app/token"
        private const val REFRESH_ENDPOINT = "/customer/v1/app/refresh"
        private const val GRANT_TYPE = "client_credentials"
        private const val SCOPE_FULL_ACCESS = "full_access"
    }

    /**
     * This holds the one persisted token that every read-decide-write sequence below works on.
     */
    private val tokenStorage = TokenStorage(context)
    /**
     * The lock serializes token reads, network calls and saves, so a second caller blocked here
     * finds the token the first caller saved instead of making its own request.
     */
    private val tokenLock = ReentrantLock()
    private val gson = Gson()

    /**
     * A null or empty baseUrl falls back to a built-in default host; any other value is used
     * exactly as given.
     */
    private val baseUrl: String = if (baseUrl.isNullOrEmpty()) {
        "https://api.asleep.ai"
    } else {
        baseUrl
    }

    /**
     * This flag is written only in handleUnauthorized: it is set before the network calls and
     * reset in finally.
     */
    @Volatile
    private var isRefreshing = false

    /**
     * 새 토큰 발급
     *
     * @return 토큰 정보
     * @throws TokenException 토큰 발급 실패 시
     */
    private fun issueNewToken(): AuthToken {
        val requestBody = mapOf(
            "grant_type" to GRANT_TYPE,
            "app_id" to appId,
            "app_secret" to appSecret,
            "environment" to environment,
            "scope" to SCOPE_FULL_ACCESS
        )

        val json = gson.toJson(requestBody)
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBodyJson = json.toRequestBody(mediaType)

        val request = Request.Builder()
            .url("$baseUrl$TOKEN_ENDPOINT")
            .post(requestBodyJson)
            .header("Content-Type", "application/json")
            .build()

        return try {
            // execute() is synchronous, so the calling thread, which also holds tokenLock, blocks
            // for the whole request.
            val response = HttpClientProvider.getInstance().newCall(request).execute()
            // The body can be read only once, so it is kept here for both parsing and logging; a
            // missing body leaves it null.
            val responseBody = response.body?.string()

            // 401 and 404 mean the credentials or the app are wrong and become InvalidCredentials;
            // every other non-200 code becomes IssueFailed.
            when (response.code) {
                200 -> {
                    // If the body is null, Gson returns null here, and the result check below
                    // turns that into IssueFailed instead of a crash.
                    val tokenResponse = gson.fromJson(responseBody, TokenResponse::class.java)
                    if (tokenResponse?.result != null) {
                        AuthToken.fromResponse(tokenResponse)
                    } else {
                        throw TokenException.IssueFailed("Invalid token response")
                    }
                }
                400 -> {
                    LogUploader.addLog(LogUploader.Level.E, "TokenManager", "Token issue 400: $responseBody")
                    throw TokenException.IssueFailed("Bad request: $responseBody")
                }
                401 -> {
                    LogUploader.addLog(LogUploader.Level.E, "TokenManager", "Token issue 401: Invalid credentials")
                    throw TokenException.InvalidCredentials("Invalid app_id or app_secret")
                }
                404 -> {
                    LogUploader.addLog(LogUploader.Level.E, "TokenManager", "Token issue 404: App not found")
                    throw TokenException.InvalidCredentials("App not registered: $appId")
                }
                429 -> {
                    LogUploader.addLog(LogUploader.Level.E, "TokenManager", "Token issue 429: Rate limited")
                    throw TokenException.IssueFailed("Too many requests. Please try again later.")
                }
                else -> {
                    LogUploader.addLog(LogUploader.Level.E, "TokenManager", "Token issue ${response.code}: $responseBody")
                    throw TokenException.IssueFailed("Failed to issue token: ${response.code}")
                }
            }
        } catch (e: IOException) {
            LogUploader.addLog(LogUploader.Level.E, "TokenManager", "Network error during token issue: ${e.message}")
            throw TokenException.NetworkError("Network error: ${e.message}")
        } catch (e: TokenException) {
            throw e
        } catch (e: Exception) {
            LogUploader.addLog(LogUploader.Level.E, "TokenManager", "Unexpected error during token issue: ${e.message}")
            throw TokenException.IssueFailed("Unexpected error: ${e.message}")
        }
    }

    /**
     * 토큰 갱신
     *
     * @param refreshToken 갱신용 토큰
     * @return 새로운 토큰 정보
     * @throws TokenException 토큰 갱신 실패 시
     */
    private fun refreshToken(refreshToken: String): AuthToken {
        val requestBody = mapOf("refresh_token" to refreshToken)

        val json = gson.toJson(requestBody)
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBodyJson = json.toRequestBody(mediaType)

        val request = Request.Builder()
            .url("$baseUrl$REFRESH_ENDPOINT")
            .post(requestBodyJson)
            .header("Content-Type", "application/json")
            .build()

        return try {
            val response = HttpClientProvider.getInstance().newCall(request).execute()
            val responseBody = response.body?.string()

            // Unlike issuing, every failure here is RefreshFailed; 401 and 403 are logged only as
            // warnings, because both callers catch the exception and go on to issue a new token.
            when (response.code) {
                200 -> {
                    val tokenResponse = gson.fromJson(responseBody, TokenResponse::class.java)
                    if (tokenResponse?.result != null) {
                        AuthToken.fromResponse(tokenResponse)
                    } else {
                        throw TokenException.RefreshFailed("Invalid refresh response")
                    }
                }
                400 -> {
                    LogUploader.addLog(LogUploader.Level.E, "TokenManager", "Token refresh 400: $responseBody")
                    throw TokenException.RefreshFailed("Bad request: $responseBody")
                }
                401 -> {
                    LogUploader.addLog(LogUploader.Level.W, "TokenManager", "Token refresh 401: Token expired")
                    throw TokenException.RefreshFailed("Refresh token expired")
                }
                403 -> {
                    LogUploader.addLog(LogUploader.Level.W, "TokenManager", "Token refresh 403: Invalid token")
                    throw TokenException.RefreshFailed("Invalid refresh token")
                }
                else -> {
                    LogUploader.addLog(LogUploader.Level.E, "TokenManager", "Token refresh ${response.code}: $responseBody")
                    throw TokenException.RefreshFailed("Failed to refresh token: ${response.code}")
                }
            }
        } catch (e: IOException) {
            LogUploader.addLog(LogUploader.Level.E, "TokenManager", "Network error during refresh: ${e.message}")
            throw TokenException.NetworkError("Network error: ${e.message}")
        } catch (e: TokenException) {
            // This rethrows unchanged for the same reason as in issueNewToken.
            throw e
        } catch (e: Exception) {
            LogUploader.addLog(LogUploader.Level.E, "TokenManager", "Unexpected error during refresh: ${e.message}")
            throw TokenException.RefreshFailed("Unexpected error: ${e.message}")
        }
    }

    /**
     * 현재 유효한 액세스 토큰을 반환한다.
     * 토큰이 만료된 경우 자동으로 갱신한다.
     *
     * @return access_token
     * @throws TokenException 토큰 획득 실패 시
     */
    fun getAccessToken(): String {
        // Example: if the access token is expired and the refresh token is valid, refresh is tried
        // first. If refresh throws TokenException, a new token is issued. If issuing fails, its
        // exception leaves the method, and withLock still releases the lock.
        tokenLock.withLock {
            val currentToken = tokenStorage.getToken()

            // 유효한 토큰이 있으면 바로 반환
            if (currentToken != null && !currentToken.isAccessTokenExpired()) {
                return currentToken.accessToken
            }

            // refresh_token으로 갱신 시도
            if (currentToken != null && currentToken.hasRefreshToken() && !currentToken.isRefreshTokenExpired()) {
                try {
                    val refreshedToken = refreshToken(currentToken.refreshToken)
                    // The token is saved with appId so that clearTokensIfAppIdChanged can compare
                    // the app id later.
                    tokenStorage.saveToken(refreshedToken, appId)
                    infoLog("Token refreshed successfully")
                    return refreshedToken.accessToken
                } catch (e: TokenException) {
                    // refresh도 실패하면 새로 발급 시도
                    infoLog("Token refresh failed, will issue new token: ${e.message}")
                }
            }

            // 새 토큰 발급
            val newToken = issueNewToken()
            // This path also covers having no stored token at all, and having a refresh token that
            // is missing or expired.
            tokenStorage.saveToken(newToken, appId)
            infoLog("New token issued successfully")
            return newToken.accessToken
        }
    }

    /**
     * 401 응답을 받았을 때 토큰을 재발급한다.
     *
     * @param rejectedToken 401 응답을 받은 access_token
     * @return 새로운 access_token
     * @throws TokenException 토큰 재발급 실패 시
     */
    fun handleUnauthorized(rejectedToken: String): String {
        // Example: the caller got a 401 with token "A". If storage still holds an unexpired "A",
        // that token is not returned, and the method goes on to refresh or issue a new one.
        tokenLock.withLock {
            // 저장된 토큰이 아직 유효하면 그대로 반환
            val currentToken = tokenStorage.getToken()
            // While this thread waited for the lock, another one may already have replaced the
            // token that got the 401. If the stored token is unexpired and is not the rejected
            // one, it is returned without a network call.
            if (currentToken != null && !currentToken.isAccessTokenExpired() && currentToken.accessToken != rejectedToken) {
                return currentToken.accessToken
            }

            // When the flag is set, the thread sleeps 100 ms while still holding tokenLock, then
            // checks storage once more under the same conditions as above.
            if (isRefreshing) {
                // 갱신 중이면 잠시 대기 후 다시 확인
                Thread.sleep(100)
                val tokenAfterWait = tokenStorage.getToken()
                if (tokenAfterWait != null && !tokenAfterWait.isAccessTokenExpired() && tokenAfterWait.accessToken != rejectedToken) {
                    return tokenAfterWait.accessToken
                }
            }

            // The finally block resets the flag on every exit: a return, a refresh fallback or a
            // thrown issue failure.
            isRefreshing = true
            try {
                // refresh_token이 있으면 먼저 시도
                if (currentToken != null && currentToken.hasRefreshToken() && !currentToken.isRefreshTokenExpired()) {
                    try {
                        val refreshedToken = refreshToken(currentToken.refreshToken)
                        tokenStorage.saveToken(refreshedToken, appId)
                        infoLog("Token refreshed after 401")
                        return refreshedToken.accessToken
                    } catch (e: TokenException) {
                        // refresh 실패 시 새로 발급
                        infoLog("Refresh failed after 401, issuing new token: ${e.message}")
                        // The refresh failure is also uploaded as a warning, which getAccessToken
                        // does not do, and then control falls through to issuing.
                        LogUploader.addLog(LogUploader.Level.W, "TokenManager", "Refresh failed: ${e.message}")
                    }
                }

                // 새 토큰 발급
                val newToken = issueNewToken()
                // This save replaces the rejected token, so later callers waiting on the lock pass
                // the check at the top and return it.
                tokenStorage.saveToken(newToken, appId)
                infoLog("New token issued after 401")
                return newToken.accessToken
            } finally {
                isRefreshing = false
            }
        }
    }

    /**
     * 토큰 삭제
     */
    fun clearTokens() {
        // Clearing takes the lock so that no refresh or issue can save a token between this call
        // and the next read.
        tokenLock.withLock {
            tokenStorage.clearToken()
            infoLog("Tokens cleared")
        }
    }

    /**
     * 저장된 토큰이 있는지 확인한다.
     *
     * @return 토큰 존재 여부
     */
    fun hasValidTokens(): Boolean {
        // This reports only whether a token is stored: it checks no expiry and takes no lock.
        return tokenStorage.hasToken()
    }

    /**
     * app_id 변경 시 토큰을 삭제한다.
     *
     * @return 토큰이 삭제되었으면 true, 그렇지 않으면 false
     */
    fun clearTokensIfAppIdChanged(): Boolean {
        tokenLock.withLock {
            // It returns true only when the stored app id does not match and the token was
            // removed, so callers can tell that a new token will be issued on the next request.
            return if (!tokenStorage.isAppIdMatching(appId)) {
                tokenStorage.clearToken()
                infoLog("Tokens cleared due to app_id change")
                LogUploader.addLog(LogUploader.Level.I, "TokenManager", "Tokens cleared: app_id changed")
                true
            } else {
                false
            }
        }
    }
}
