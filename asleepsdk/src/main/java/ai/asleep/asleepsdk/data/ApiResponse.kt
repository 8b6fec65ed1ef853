/*
 * Generic Gson-mapped response envelope holding an optional detail message and an optional typed
 * result.
 */
package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ApiResponse<T>(
    @SerializedName("detail")
    val detail: String?,
    @SerializedName("result")
    val result: T?,
)
