/*
 * Carries a summary of one session, parsed by Gson from JSON whose snake_case keys map to fields
 * through @SerializedName.
 */
package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class LastSessionInfo(
    @SerializedName("complete_time")
    val completeTime: String?,
    @SerializedName("end_time")
    val endTime: String?,
    @SerializedName("inference_type")
    val inferenceType: String?,
    @SerializedName("service")
    val service: String?,
    @SerializedName("session_id")
    val sessionId: String?,
    @SerializedName("start_time")
    val startTime: String?,
    @SerializedName("state")
    val state: String?
)
