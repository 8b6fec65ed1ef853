package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * Represents user metadata such as birth date, gender, height, and weight.
 *
 * All parameters are optional.
 *
 * @property birthYear The user's birth year, between 1900 and 2100 (YYYY format).
 * @property birthMonth The user's birth month, between 1 and 12.
 * @property birthDay The user's birth day, between 1 and 31.
 * @property gender The user's gender, specified using the [Gender] enum (optional).
 * @property height The user's height in centimetres, must be between 1 and 500 cm (optional).
 * @property weight The user's weight in kilograms, must be between 1 and 1000 kg (optional).
 *
 * @throws IllegalArgumentException if any field is out of the allowed range.
 */
@Keep
data class UserMetadata(
    @SerializedName("birth_year")
    val birthYear: Int? = null,

    @SerializedName("birth_month")
    val birthMonth: Int? = null,

    @SerializedName("birth_day")
    val birthDay: Int? = null,

    @SerializedName("gender")
    val gender: Gender? = null,

    @SerializedName("height")
    val height: Float? = null,

    @SerializedName("weight")
    val weight: Float? = null
) {
    init {

        birthYear?.let {
            // The half-open range 1900..<2101 accepts 2100, matching the documented bounds.
            require(it in 1900..<2101) { "Birth year must be between 1900 and 2100" }
        }
        birthMonth?.let {
            require(it in 1..<13) { "Birth month must be between 1 and 12" }
        }
        birthDay?.let {
            // Only the day range is checked; a date such as month 2, day 31 passes.
            require(it in 1..<32) { "Birth day must be between 1 and 31" }
        }

        height?.let {
            // Float bounds are inclusive on both ends; NaN fails the check.
            require(it in 1f..500f) { "Height must be between 1 and 500 cm" }
        }
        weight?.let {
            require(it in 1f..1000f) { "Weight must be between 1 and 1000 kg" }
        }
    }


    /**
     * Truncates a float value to 1 decimal place, rounding down (truncating) instead of rounding to nearest.
     * Example: 55.65f -> 55.6, not 55.7
     */
    private fun truncateToOneDecimal(value: Float): Double {
        // Going through toString keeps the printed decimal, so 55.65f truncates to 55.6 rather
        // than reflecting binary float error.
        return java.math.BigDecimal(value.toString()).setScale(1, java.math.RoundingMode.DOWN).toDouble()
    }

    fun toJsonObject(): JSONObject {
        val json = JSONObject()
        // Null fields are omitted from the JSON instead of written as null.
        birthYear?.let { json.put("birth_year", it) }
        birthMonth?.let { json.put("birth_month", it) }
        birthDay?.let { json.put("birth_day", it) }
        gender?.let { json.put("gender", it.value) }
        height?.let { json.put("height", truncateToOneDecimal(it)) }
        weight?.let { json.put("weight", truncateToOneDecimal(it)) }
        return json
    }
}
