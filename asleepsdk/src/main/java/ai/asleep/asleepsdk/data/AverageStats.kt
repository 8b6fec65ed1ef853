/*
 * Holds one set of averaged sleep statistics that Gson builds from JSON, with each property bound
 * to its snake_case key by @SerializedName rather than by its Kotlin name. Start and end times and
 * sleep and wake times arrive as strings, durations and counts as integers, and ratios as floats.
 * Every property that is declared nullable is left null by Gson when its key is missing or null in
 * the JSON, so readers must handle those values being absent.
 */
package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AverageStats(
    @SerializedName("start_time")
    val startTime: String,

    @SerializedName("end_time")
    val endTime: String,

    @SerializedName("sleep_time")
    val sleepTime: String,

    @SerializedName("wake_time")
    val wakeTime: String,

    @SerializedName("sleep_latency")
    val sleepLatency: Int,

    @SerializedName("wakeup_latency")
    val wakeupLatency: Int,

    @SerializedName("time_in_bed")
    val timeInBed: Int,

    @SerializedName("time_in_sleep_period")
    val timeInSleepPeriod: Int,

    @SerializedName("time_in_sleep")
    val timeInSleep: Int,

    @SerializedName("time_in_wake")
    val timeInWake: Int,

    @SerializedName("time_in_light")
    val timeInLight: Int?,

    @SerializedName("time_in_deep")
    val timeInDeep: Int?,

    @SerializedName("time_in_rem")
    val timeInRem: Int?,

    @SerializedName("time_in_stable_breath")
    val timeInStableBreath: Int?,

    @SerializedName("time_in_unstable_breath")
    val timeInUnstableBreath: Int?,

    @SerializedName("sleep_efficiency")
    val sleepEfficiency: Float,

    @SerializedName("wake_ratio")
    val wakeRatio: Float,

    @SerializedName("sleep_ratio")
    val sleepRatio: Float,

    @SerializedName("light_ratio")
    val lightRatio: Float?,

    @SerializedName("deep_ratio")
    val deepRatio: Float?,

    @SerializedName("rem_ratio")
    val remRatio: Float?,

    @SerializedName("stable_breath_ratio")
    val stableBreathRatio: Float?,

    @SerializedName("unstable_breath_ratio")
    val unstableBreathRatio: Float?,

    @SerializedName("breathing_index")
    val breathingIndex: Float?,

    @SerializedName("waso_count")
    val wasoCount: Int?,

    @SerializedName("longest_waso")
    val longestWaso: Int?,

    @SerializedName("unstable_breath_count")
    val unstableBreathCount: Int?,

    @SerializedName("sleep_cycle_count")
    val sleepCycleCount: Int?,

    @SerializedName("time_in_snoring")
    val timeInSnoring: Int?,

    @SerializedName("time_in_no_snoring")
    val timeInNoSnoring: Int?,

    @SerializedName("snoring_ratio")
    val snoringRatio: Float?,

    @SerializedName("no_snoring_ratio")
    val noSnoringRatio: Float?,

    @SerializedName("snoring_count")
    val snoringCount: Int?
)
