/*
 * Wraps a nullable list of SleepSession entries read from sleep_session_list.
 */
package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ReportsData(
    @SerializedName("sleep_session_list")
    val sleep_session_list: List<SleepSession>?,
)
