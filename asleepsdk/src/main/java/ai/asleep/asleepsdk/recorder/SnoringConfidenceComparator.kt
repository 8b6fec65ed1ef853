/*
 * Orders (seq, score) pairs by score, highest first, so take(n) keeps the top n.
 */
package ai.asleep.asleepsdk.recorder

import kotlin.Comparator

internal class SnoringConfidenceComparator : Comparator<Pair<Int, Float>> {
    override fun compare(a: Pair<Int, Float>, b: Pair<Int, Float>): Int = b.second.compareTo(a.second)
}
