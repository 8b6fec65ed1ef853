/*
 * Wraps a session_id value from JSON, which may be null.
 */
package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SessionId(
    @SerializedName("session_id") val sessionId: String?
)
