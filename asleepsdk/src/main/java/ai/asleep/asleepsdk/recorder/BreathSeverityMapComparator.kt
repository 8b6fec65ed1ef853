/*
 * Orders segment seqs by breath severity from the map, highest first; a seq missing from the map
 * counts as 0.
 */
package ai.asleep.asleepsdk.recorder

import kotlin.Comparator

internal class BreathSeverityMapComparator(
    private val breathSeverityMap: Map<Int, Float>
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int =
        (breathSeverityMap[b] ?: 0f).compareTo(breathSeverityMap[a] ?: 0f)
}
