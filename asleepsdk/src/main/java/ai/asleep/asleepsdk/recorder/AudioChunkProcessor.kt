package ai.asleep.asleepsdk.recorder

import androidx.annotation.Keep
import androidx.annotation.RestrictTo

/**
 * Audio chunk processor interface for handling real-time audio data
 */
@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal interface AudioChunkProcessor {
    /**
     * Called before any chunk of the session, so sampleRate and audioFormat describe every chunk
     * that follows.
     */
    fun onRecordingStarted(sampleRate: Int, audioFormat: Int)
    
    /**
     * Process audio chunk in Short format (16-bit)
     * @param main Main channel audio data
     * @param referenceMic Reference microphone audio data (null if not available)
     * @param validLength Length of valid data in the arrays
     * @param sequence Sequence number of the chunk
     */
    fun processShortChunk(
        main: ShortArray, 
        referenceMic: ShortArray?, 
        validLength: Int, 
        sequence: Int
    )
    
    /**
     * Process audio chunk in Float format
     * @param main Main channel audio data
     * @param referenceMic Reference microphone audio data (null if not available)
     * @param validLength Length of valid data in the arrays
     * @param sequence Sequence number of the chunk
     */
    fun processFloatChunk(
        main: FloatArray, 
        referenceMic: FloatArray?, 
        validLength: Int, 
        sequence: Int
    )
    
    /**
     * Marks the end of the chunk stream; no chunk is expected after this until the next
     * onRecordingStarted.
     */
    fun onRecordingStopped()
}
