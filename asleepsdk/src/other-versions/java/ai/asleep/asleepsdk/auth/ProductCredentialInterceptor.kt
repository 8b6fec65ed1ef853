/*
 * Reads the credential from ProductCredentialHolder on every request, so a save or clear takes
 * effect on the next call. A null or empty credential leaves the request unchanged.
 */
package ai.asleep.asleepsdk.auth

import androidx.annotation.Keep
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds X-Product-Credential to all requests if available.
 */
@Keep
class ProductCredentialInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val credential = ProductCredentialHolder.getCredential()

        if (credential.isNullOrEmpty()) {
            return chain.proceed(request)
        }

        val newRequest = request.newBuilder()
            .header(HEADER_NAME, credential)
            .build()
        return chain.proceed(newRequest)
    }

    companion object {
        const val HEADER_NAME = "X-Product-Credential"
    }
}
