/*
 * Orders files oldest first by last-modified time; missing files report 0 and so sort first.
 */
package ai.asleep.asleepsdk.recorder

import java.io.File
import kotlin.Comparator

internal class FileModifiedComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = a.lastModified().compareTo(b.lastModified())
}
