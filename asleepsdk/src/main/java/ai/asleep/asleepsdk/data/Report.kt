/*
 * Wraps a report parsed by Gson: missing-data ratio, peculiarity strings, timezone, and optional
 * Session and Stat objects that may be null.
 */
package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Report(
    @SerializedName("missing_data_ratio")
    val missingDataRatio: Float,
    @SerializedName("peculiarities")
    val peculiarities: List<String>,
    @SerializedName("session")
    val session: Session?,
    @SerializedName("stat")
    val stat: Stat?,
    @SerializedName("timezone")
    val timezone: String
)
