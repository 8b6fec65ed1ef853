/*
 * Gson builds each entry from JSON. Its four fields are non-null Strings, yet a missing key can
 * still leave null.
 */
package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class NeverSleptSessions(
    @SerializedName("id")
    val id: String,
    @SerializedName("start_time")
    val startTime: String,
    @SerializedName("end_time")
    val endTime: String,
    @SerializedName("completed_time")
    val completedTime: String
)
