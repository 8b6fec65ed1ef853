package ai.asleep.asleepsdk.recorder

import androidx.annotation.Keep

/** Stage-array sentinel values. */
@Keep
internal object StageValues {
    /** "Not analysed" — no classification for this epoch. */
    const val EMPTY = -1

    /** A definite no-event classification. */
    const val NONE = 0

    /**
     * True when at least one epoch was actually analysed, i.e. some value other than
     * [EMPTY] is present.
     */
    fun hasAnalysedEpoch(stages: List<Int>?): Boolean =
        stages?.any { it != EMPTY } == true

    /** True when [value] is the [NONE] classification. */
    fun isDefiniteNoEvent(value: Int): Boolean = value == NONE

    /**
     * Smallest length among the supplied non-null stage arrays, or 0 if none.
     */
    fun analysedUpTo(vararg stages: List<Int>?): Int =
        stages.mapNotNull { it?.size }.minOrNull() ?: 0
}
