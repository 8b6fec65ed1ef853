/*
 * Orders manifest segment entries by snore intensity, highest first, for the snoring file listing.
 */
package ai.asleep.asleepsdk.recorder

import segments.SegmentEntry
import kotlin.Comparator

internal class SnoreIntensityDescComparator : Comparator<SegmentEntry> {
    override fun compare(a: SegmentEntry, b: SegmentEntry): Int = b.snoreIntensity.compareTo(a.snoreIntensity)
}
