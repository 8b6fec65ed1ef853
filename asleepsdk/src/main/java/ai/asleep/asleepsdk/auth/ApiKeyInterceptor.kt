/*
 * OkHttp interceptor that rebuilds each outgoing request with an x-api-key header holding the key
 * given at construction, then forwards it.
 */
package ai.asleep.asleepsdk.auth

import androidx.annotation.Keep
import okhttp3.Interceptor
import okhttp3.Response

@Keep
class ApiKeyInterceptor(private val apiKey: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val newRequest = request.newBuilder()
            .header("x-api-key", apiKey)
            .build()
        return chain.proceed(newRequest)
    }
}
