/*
 * Pairs two SubModel entries, a feature extractor and a classifier, which Gson reads from nested
 * JSON objects.
 */
package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class OndeviceModel(
    @SerializedName("feature_extractor")
    val featureExtractor: SubModel,
    @SerializedName("classifier")
    val classifier: SubModel
)
