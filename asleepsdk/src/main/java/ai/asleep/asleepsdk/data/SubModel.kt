/*
 * Describes a downloadable model from JSON: its name, a presigned URL, and issue and expiry times,
 * all nullable.
 */
package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SubModel(
    @SerializedName("expires_at") val expiresAt: String?,
    @SerializedName("issued_at") val issuedAt: String?,
    @SerializedName("model_name") val modelName: String?,
    @SerializedName("presigned_url") val presignedUrl: String?
)
