/*
 * Wraps a comparator and breaks its ties by file name, ignoring case.
 */
package cyronex.ssfwq.server

import java.io.File
import java.util.Locale

internal class ThenByNameIgnoreCase(private val previous: Comparator<File>) : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        // Locale.ROOT keeps the lowercasing independent of the default locale.
        return compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
    }
}
