/*
 * Lists three recording modes, kept by name through code shrinking.
 */
package ai.asleep.asleepsdk.data

import androidx.annotation.Keep

@Keep
enum class RecordingType{
    ALL, SNORING_ONLY, BREATH_ONLY
}
