/*
 * Turns HTTP status codes from product registration and reanalysis into SDK error codes, and picks
 * a readable detail for registration failures. Each function is a stateless lookup, and a
 * non-blank server detail always wins over the built-in text.
 */
package ai.asleep.asleepsdk.task

import androidx.annotation.Keep

@Keep
internal object ProductErrorCodeMapper {
    private const val NETWORK_ERROR_CODE = 0

    fun mapRegisterProduct(statusCode: Int): Int {
        return when (statusCode) {
            // 429 is matched before the 400..499 range, so it maps to 13000 and not 13400; 404
            // gives 13400 and 503 gives 13000.
            429 -> 13000
            in 400..499 -> 13400
            else -> 13000
        }
    }

    fun registerProductDetail(statusCode: Int, serverDetail: String?): String {
        if (!serverDetail.isNullOrBlank()) return serverDetail

        return when {
            // Status 0 is taken to mean the request failed before any response arrived.
            statusCode == NETWORK_ERROR_CODE -> "Network error occurred"
            statusCode == 400 -> "Bad request: invalid model or identifier"
            statusCode == 401 -> "Unauthorized: invalid apiKey/appId/appSecret"
            statusCode == 403 -> "Forbidden: product registration not allowed for this customer"
            statusCode == 429 -> "Rate limited (429)"
            statusCode in 400..499 -> "Request rejected ($statusCode)"
            statusCode in 500..599 -> "Server error ($statusCode)"
            else -> "Failed to register a product"
        }
    }

    fun mapReanalyze(statusCode: Int): Int {
        return when (statusCode) {
            400 -> 30400
            401 -> 30401
            403 -> 30403
            404 -> 30404
            409 -> 30409
            410 -> 30410
            422 -> 30422
            in 500..599 -> 30500
            else -> 30000
        }
    }
}
