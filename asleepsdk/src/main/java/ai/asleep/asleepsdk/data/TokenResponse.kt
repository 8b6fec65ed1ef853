/*
 * Wraps a token reply as a nullable detail text and result.
 */
package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class TokenResponse(
    @SerializedName("detail")
    val detail: String?,
    @SerializedName("result")
    val result: TokenResult?
)
