/*
 * Holds a product id and credential pair that Gson maps from snake_case JSON keys.
 */
package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class ProductRegistration (
    @SerializedName("product_id")
    val productId: String?,
    @SerializedName("product_credential")
    val productCredential: String?
)
