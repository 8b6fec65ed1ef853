/*
 * Adds a bearer token from TokenManager to every request except the token and refresh calls, and
 * retries once with a new token after a 401 response. Token failures are logged and rethrown, so
 * they surface to whoever executed the OkHttp call rather than becoming a response.
 */
package ai.asleep.asleepsdk.auth

import ai.asleep.asleepsdk.util.AppLog
import ai.asleep.asleepsdk.util.LogUploader
import androidx.annotation.Keep
import okhttp3.Interceptor
import okhttp3.Response

@Keep
class AuthInterceptor(
    private val tokenManager: TokenManager
) : Interceptor {

    companion object {
        private val TOKEN_ENDPOINTS = listOf(
            "/customer/v1/app/token",
            "/customer/v1/app/refresh"
        )
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // Matching is by substring of the encoded path, so any path containing either segment,
        // even with a prefix before it, is passed on without an Authorization header.
        val isTokenRequest = TOKEN_ENDPOINTS.any { endpoint ->
            request.url.encodedPath.contains(endpoint)
        }

        if (isTokenRequest) {
            return chain.proceed(request)
        }

        val token = try {
            tokenManager.getAccessToken()
        } catch (e: TokenException) {
            LogUploader.addLog(LogUploader.Level.E, "AuthInterceptor", "Failed to get token: ${e.message}")
            throw e
        }

        val authenticatedRequest = request.newBuilder()
            .header("Authorization", "Bearer $token")
            .build()

        val response = chain.proceed(authenticatedRequest)

        if (response.code == 401) {
            AppLog.infoLog("Received 401, attempting token refresh")
            LogUploader.addLog(LogUploader.Level.W, "AuthInterceptor", "401 received, refreshing token")
            // The first response is closed before the retry so its connection is released. Only
            // one retry happens, and its response is returned as is, even if it is another 401.
            response.close()

            val newToken = try {
                tokenManager.handleUnauthorized(token)
            } catch (e: TokenException) {
                LogUploader.addLog(LogUploader.Level.E, "AuthInterceptor", "Token refresh failed: ${e.message}")
                throw e
            }

            val retryRequest = request.newBuilder()
                .header("Authorization", "Bearer $newToken")
                .build()

            AppLog.infoLog("Retrying request with new token")
            return chain.proceed(retryRequest)
        }

        return response
    }
}
