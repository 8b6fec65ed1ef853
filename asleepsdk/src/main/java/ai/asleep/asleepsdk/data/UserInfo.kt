package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * A user as the server reports it; lastSessionInfo is null when the user has no session.
 */
@Keep
data class UserInfo(
    @SerializedName("last_session_info") val lastSessionInfo: LastSessionInfo?
)
