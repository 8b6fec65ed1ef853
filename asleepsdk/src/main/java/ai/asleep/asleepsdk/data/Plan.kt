/*
 * Holds plan settings that Gson reads from snake_case JSON keys: a stride, a sleep stage level,
 * and flags for on-device use, apnea detection and snoring detection.
 */
package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Plan(
    @SerializedName("stride")
    val stride: Int,
    
    @SerializedName("sleep_stage_level")
    val sleepStageLevel: Int,
    
    @SerializedName("on_device")
    val onDevice: Boolean,
    
    @SerializedName("apnea_detection")
    val apneaDetection: Boolean,
    
    @SerializedName("snoring_detection")
    val snoringDetection: Boolean
)
