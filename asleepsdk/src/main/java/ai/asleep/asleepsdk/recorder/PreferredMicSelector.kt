package ai.asleep.asleepsdk.recorder

import android.media.AudioDeviceInfo
import androidx.annotation.Keep

/**
 * Determines which microphone to prioritize for recording
 */
@Keep
internal interface PreferredMicSelector {
    /**
     * Select the preferred microphone from available input devices
     * @param inputDevices List of available audio input devices
     * @return The preferred microphone device, or null if none available
     */
    fun select(inputDevices: List<AudioDeviceInfo>): AudioDeviceInfo?
}
