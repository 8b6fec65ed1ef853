/*
 * Hashes a product's model, identifier type and identifier value into one hex fingerprint.
 */
package ai.asleep.asleepsdk.data

import ai.asleep.asleepsdk.Asleep.ProductIdentifierType
import ai.asleep.asleepsdk.util.AppLog
import androidx.annotation.Keep
import java.security.MessageDigest

@Keep
data class ProductInfo(
    val model: String,
    val identifierType: ProductIdentifierType,
    val identifierValue: String
) {
    internal fun contentHash(): String {
        // Uses the enum name, not its ordinal, with '|' between fields.
        val input = "${model}|${identifierType.name}|${identifierValue}"
        return try {
            val messageDigest = MessageDigest.getInstance("SHA-256")
            val digest = messageDigest.digest(input.toByteArray())
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
            digest.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            AppLog.errorLog("ProductInfo.contentHash", e)
            input
        }
    }
}
