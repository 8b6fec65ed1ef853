/*
 * Holds an access/refresh token pair that Gson reads from JSON. fromResponse also fills absolute
 * expiry times in epoch milliseconds from the lifetimes given in seconds. A token made any other
 * way keeps these times at 0, so the access token reads as expired and the refresh token as
 * expired and absent.
 */
package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AuthToken(
    @SerializedName("access_token")
    val accessToken: String,
    
    @SerializedName("expires_in")
    val expiresIn: Int,
    
    @SerializedName("refresh_token")
    val refreshToken: String,
    
    @SerializedName("refresh_expires_in")
    val refreshExpiresIn: Int,
    
    @SerializedName("scope")
    val scope: String,
    
    @SerializedName("token_type")
    val tokenType: String = "Bearer",
    
    val accessTokenExpiresAt: Long = 0,
    val refreshTokenExpiresAt: Long = 0
) {
    companion object {
        private const val EXPIRY_BUFFER_SECONDS = 300L
        
        /**
         * Example: expiresIn 3600 with now 1,000,000 gives accessTokenExpiresAt 4,600,000; a null
         * refresh lifetime leaves refreshTokenExpiresAt at 0.
         */
        internal fun fromResponse(response: TokenResponse, now: Long = System.currentTimeMillis()): AuthToken {
            val result = response.result ?: throw IllegalArgumentException("Token result is null")
            return AuthToken(
                accessToken = result.accessToken,
                expiresIn = result.expiresIn,
                refreshToken = result.refreshToken ?: "",
                refreshExpiresIn = result.refreshExpiresIn ?: 0,
                scope = result.scope,
                tokenType = result.tokenType,
                accessTokenExpiresAt = now + (result.expiresIn * 1000L),
                refreshTokenExpiresAt = result.refreshExpiresIn?.times(1000L)?.plus(now) ?: 0L
            )
        }
    }
    
    fun isAccessTokenExpired(): Boolean {
        // Because of the 300-second buffer, the example token counts as expired from 4,300,000 ms
        // onward, five minutes before its real expiry.
        return System.currentTimeMillis() >= accessTokenExpiresAt - (EXPIRY_BUFFER_SECONDS * 1000)
    }
    
    fun isRefreshTokenExpired(): Boolean {
        if (refreshToken.isEmpty() || refreshTokenExpiresAt == 0L) {
            return true
        }
        return System.currentTimeMillis() >= refreshTokenExpiresAt
    }

    fun hasRefreshToken(): Boolean {
        return refreshToken.isNotEmpty() && refreshTokenExpiresAt > 0
    }
}
