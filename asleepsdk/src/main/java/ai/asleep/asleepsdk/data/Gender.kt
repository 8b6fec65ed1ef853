/*
 * Lists the gender options. Each constant's SerializedName equals its value, so Gson JSON and the
 * value property use the same string.
 */
package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
enum class Gender(val value: String) {
    @SerializedName("male") MALE("male"),
    @SerializedName("female") FEMALE("female"),
    @SerializedName("non_binary") NON_BINARY("non_binary"),
    @SerializedName("other") OTHER("other"),
    @SerializedName("prefer_not_to_say") PREFER_NOT_TO_SAY("prefer_not_to_say")
}
