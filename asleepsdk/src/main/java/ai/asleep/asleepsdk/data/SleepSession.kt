/*
 * Carries a sleep session's progress as Gson reads it from JSON: timing, state, time in bed and
 * the last received sequence number. Every field except createdTimezone may be null.
 */
package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SleepSession(
    @SerializedName("last_received_seq_num") val lastReceivedSeqNum: Int?,
    @SerializedName("session_end_time") val sessionEndTime: String?,
    @SerializedName("session_id") val sessionId: String?,
    @SerializedName("session_start_time") val sessionStartTime: String?,
    @SerializedName("state") val state: String?,
    @SerializedName("time_in_bed") val timeInBed: Int?,
    @SerializedName("created_timezone") val createdTimezone: String,
    @SerializedName("unexpected_end_time") val unexpectedEndTime: String?
)
