/*
 * Gson-mapped wrapper for a single challenge string from JSON.
 */
package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ChallengeData(
    @SerializedName("challenge")
    val challenge: String,
)
