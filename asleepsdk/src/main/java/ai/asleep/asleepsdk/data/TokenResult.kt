/*
 * Holds an access token reply decoded by Gson from snake_case keys; the refresh token and its
 * expiry are declared nullable, the other fields are not.
 */
package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class TokenResult(
    @SerializedName("token_type")
    val tokenType: String,
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("expires_in")
    val expiresIn: Int,
    @SerializedName("refresh_token")
    val refreshToken: String?,
    @SerializedName("refresh_expires_in")
    val refreshExpiresIn: Int?,
    @SerializedName("scope")
    val scope: String
)
