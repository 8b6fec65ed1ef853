/*
 * Immutable record of one audio segment as handed to callers; filePath is null when the segment's
 * manifest entry names no file.
 */
package ai.asleep.asleepsdk.recorder

import androidx.annotation.Keep

@Keep
internal data class RecordingFile(
    val filePath: String?,
    val segmentIndex: Int,
    val maxDb: Float,
    val isSnoringDetected: Boolean,
    val isBreathDetected: Boolean,
    val timestamp: String?,
    val snoreIntensity: Float,
    val breathSeverity: Float
)
