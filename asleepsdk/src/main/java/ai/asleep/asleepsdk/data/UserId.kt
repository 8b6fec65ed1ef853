package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Holds the "user_id" of a created user, which may be absent or null.
 */
@Keep
data class UserId(
    @SerializedName("user_id") val userId: String?
)
