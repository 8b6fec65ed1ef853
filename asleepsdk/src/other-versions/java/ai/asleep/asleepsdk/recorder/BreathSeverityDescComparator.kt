/*
 * Orders manifest segment entries by breath severity, highest first, for the breath file listing.
 */
package ai.asleep.asleepsdk.recorder

import segments.SegmentEntry
import kotlin.Comparator

internal class BreathSeverityDescComparator : Comparator<SegmentEntry> {
    override fun compare(a: SegmentEntry, b: SegmentEntry): Int = b.breathSeverity.compareTo(a.breathSeverity)
}
