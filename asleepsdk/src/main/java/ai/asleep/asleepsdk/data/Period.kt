/*
 * Holds a date range and its timezone, kept as the raw strings from the JSON keys.
 */
package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Period(
    @SerializedName("timezone")
    val timezone: String,
    @SerializedName("end_date")
    val endDate: String,
    @SerializedName("start_date")
    val startDate: String
)
