/*
 * Gson-mapped average report over a period: peculiarities, optional average stats, and lists of
 * sessions with and without sleep, keyed by snake_case JSON names.
 */
package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AverageReport(
    @SerializedName("period")
    val period: Period,
    @SerializedName("peculiarities")
    val peculiarities: List<String>,
    @SerializedName("average_stats")
    val averageStats: AverageStats?,
    @SerializedName("never_slept_sessions")
    val neverSleptSessions: List<NeverSleptSessions>,
    @SerializedName("slept_sessions")
    val sleptSession: List<SleptSessions>
)
