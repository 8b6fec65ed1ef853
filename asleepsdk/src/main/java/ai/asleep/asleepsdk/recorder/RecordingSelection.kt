package ai.asleep.asleepsdk.recorder

import ai.asleep.asleepsdk.data.RecordingType
import androidx.annotation.Keep

/**
 * Decides which detection types an audio session keeps, derived from [RecordingType].
 */
@Keep
internal object RecordingSelection {

    /** Snoring audio is kept unless the session opted out via [RecordingType.BREATH_ONLY]. */
    fun keepsSnoring(recordingType: RecordingType): Boolean =
        recordingType != RecordingType.BREATH_ONLY

    /** Breath audio is kept unless the session opted out via [RecordingType.SNORING_ONLY]. */
    fun keepsBreath(recordingType: RecordingType): Boolean =
        recordingType != RecordingType.SNORING_ONLY

    /**
     * Whether a segment with no detection evidence may be kept. Only
     * [RecordingType.ALL] keeps it.
     */
    fun keepsEverythingWithoutEvidence(recordingType: RecordingType): Boolean =
        recordingType == RecordingType.ALL

    /**
     * Selects the snoring segments to keep: the top [maxFiles] snoring seqs by their
     * score, or nothing if the session opted out of snoring audio.
     */
    fun selectSnoring(
        snoringSeqs: List<Pair<Int, Float>>,
        maxFiles: Int,
        recordingType: RecordingType
    ): Set<Int> {
        // Opt-out is checked first, so maxFiles and the scores are ignored for BREATH_ONLY.
        if (!keepsSnoring(recordingType)) return emptySet()
        // Highest score first; take keeps at most maxFiles and returns none when maxFiles is 0,
        // and duplicate seqs collapse in the set.
        return snoringSeqs.sortedWith(SnoringConfidenceComparator())
            .take(maxFiles)
            .map { it.first }
            .toSet()
    }

    /**
     * Selects the breath segments to keep: every seq when there are at most [maxFiles],
     * otherwise the top [maxFiles] by severity, or nothing if the session opted out of
     * breath audio.
     */
    fun selectBreath(
        breathSeqs: List<Int>,
        breathSeverityMap: Map<Int, Float>,
        maxFiles: Int,
        recordingType: RecordingType
    ): Set<Int> {
        // Opt-out is checked first, so SNORING_ONLY always returns an empty set.
        if (!keepsBreath(recordingType)) return emptySet()
        if (breathSeqs.isEmpty()) return emptySet()
        // Below the cap, input order is kept and no sort is needed; with maxFiles 2 and seqs
        // [4,7,9] at severities 0.1, 0.9, 0.5, the result is {7,9}.
        return if (breathSeqs.size <= maxFiles) breathSeqs.toSet()
        else breathSeqs.sortedWith(BreathSeverityMapComparator(breathSeverityMap))
            .take(maxFiles)
            .toSet()
    }
}
