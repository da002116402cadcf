/*
 * Sorts directories before plain files; b and a are swapped because false orders before true.
 */
package cyronex.ssfwq.server

import java.io.File

internal class DirectoriesFirst : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        return compareValues(b.isDirectory, a.isDirectory)
    }
}
