package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Stat (
    /** Breathing Index */
    @SerializedName("breathing_index")
    val breathingIndex: Float?,
    
    /** Breathing pattern */
    @SerializedName("breathing_pattern")
    val breathingPattern: String?,
    
    /** Ratio of Deep Sleep Stage */
    @SerializedName("deep_ratio")
    val deepRatio: Float?,

    /** Ratio of Light Sleep Stage */
    @SerializedName("light_ratio")
    val lightRatio: Float?,

    /** Ratio of REM Sleep Stage */
    @SerializedName("rem_ratio")
    val remRatio: Float?,

    /** Sleep efficiency */
    @SerializedName("sleep_efficiency")
    val sleepEfficiency: Float?,

    /** Sleep latency */
    @SerializedName("sleep_latency")
    val sleepLatency: Int?,

    /** Ratio of sleep */
    @SerializedName("sleep_ratio")
    val sleepRatio: Float?,

    /** Sleep time */
    @SerializedName("sleep_time")
    val sleepTime: String?,

    /** Ratio of stable breath */
    @SerializedName("stable_breath_ratio")
    val stableBreathRatio: Float?,

    /**  Time in bed */
    @SerializedName("time_in_bed")
    val timeInBed: Int?,

    /** Time in deep sleep stage  */
    @SerializedName("time_in_deep")
    val timeInDeep: Int?,

    /** Time in light sleep stage  */
    @SerializedName("time_in_light")
    val timeInLight: Int?,
    
    /** Time in REM sleep stage  */
    @SerializedName("time_in_rem")
    val timeInRem: Int?,

    /** Time in sleep */
    @SerializedName("time_in_sleep")
    val timeInSleep: Int?,

    /** Time in sleep period */
    @SerializedName("time_in_sleep_period")
    val timeInSleepPeriod: Int?,

    /** Time in stable breath */
    @SerializedName("time_in_stable_breath")
    val timeInStableBreath: Int?,

    /** Time in unstable breath */
    @SerializedName("time_in_unstable_breath")
    val timeInUnstableBreath: Int?,

    /** Time in wake */
    @SerializedName("time_in_wake")
    val timeInWake: Int?,

    /** Ratio of unstable breath */
    @SerializedName("unstable_breath_ratio")
    val unstableBreathRatio: Float?,

    /** Ratio of Wake period */
    @SerializedName("wake_ratio")
    val wakeRatio: Float?,

    /** Wake time */
    @SerializedName("wake_time")
    val wakeTime: String?,

    /** Wake up latency */
    @SerializedName("wakeup_latency")
    val wakeupLatency: Int?,
    
    /** Sleep cycle */
    @SerializedName("sleep_cycle")
    val sleepCycle: Int?,
    
    /** Sleep cycle count */
    @SerializedName("sleep_cycle_count")
    val sleepCycleCount: Int?,
    
    /** WASO count */
    @SerializedName("waso_count")
    val wasoCount: Int?,
    
    /** Longest WASO */
    @SerializedName("longest_waso")
    val longestWaso: Int?,
    
    /** Unstable breath count */
    @SerializedName("unstable_breath_count")
    val unstableBreathCount: Int?,
    
    /** Light sleep latency  */
    @SerializedName("light_latency")
    val lightLatency: Int?,

    /** REM sleep latency  */
    @SerializedName("rem_latency")
    val remLatency: Int?,

    /** Deep sleep latency  */
    @SerializedName("deep_latency")
    val deepLatency: Int?,

    /** Sleep Index score  */
    @SerializedName("sleep_index")
    val sleepIndex: Int?,

    /** Time in predicted Snoring stage  */
    @SerializedName("time_in_snoring")
    val timeInSnoring: Int?,

    /**Time in predicted no Snoring stage  */
    @SerializedName("time_in_no_snoring")
    val timeInNoSnoring: Int?,

    /** Ratio of Snoring stage  */
    @SerializedName("snoring_ratio")
    val snoringRatio: Float?,

    /** Ratio of No Snoring stage  */
    @SerializedName("no_snoring_ratio")
    val noSnoringRatio: Float?,

    /**Snoring count  */
    @SerializedName("snoring_count")
    val snoringCount: Int?,

    /**Sleep cycle times  */
    @SerializedName("sleep_cycle_time")
    val sleepCycleTime: List<String>?
)
