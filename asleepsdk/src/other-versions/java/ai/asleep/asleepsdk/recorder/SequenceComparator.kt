/*
 * Orders manifest segment entries by ascending seq for the full segment listing.
 */
package ai.asleep.asleepsdk.recorder

import segments.SegmentEntry
import kotlin.Comparator

internal class SequenceComparator : Comparator<SegmentEntry> {
    override fun compare(a: SegmentEntry, b: SegmentEntry): Int = a.seq.compareTo(b.seq)
}
