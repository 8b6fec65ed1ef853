/*
 * Gson-mapped pair of feature extractor and classifier keys, read from snake_case JSON names.
 */
package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AttestationData(
    @SerializedName("feature_extractor_key")
    val featureExtractorKey: String,
    @SerializedName("classifier_key")
    val classifierKey: String
)
