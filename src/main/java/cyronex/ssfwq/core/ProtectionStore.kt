/*
 * Keeps protected path strings in an insertion-ordered set behind one lock and mirrors them to a
 * file with one path per line. Construction loads the file and merges in the defaults. set adds or
 * removes one path and rewrites the whole file when something changed. reload replaces memory from
 * disk.
 */
package cyronex.ssfwq.core

import java.io.File

/** 服务端文件保护清单：会话内存 + 磁盘持久化，增删后立即写盘。 */
class ProtectionStore(
    private val file: File,
    private val defaults: List<String> = emptyList()
) {
    private val paths = linkedSetOf<String>()
    private val lock = Any()

    init {
        // A list that exists but can't be read is not overwritten with the defaults alone.
        val loaded = load()
        // 默认保护项一律加入清单；只有确实新增了默认项时才写盘。
        var changedOnDisk = false
        synchronized(lock) {
            for (default in defaults) if (paths.add(default)) changedOnDisk = true
        }
        if (changedOnDisk && loaded) {
            save()
        }
    }

    fun isProtected(path: String): Boolean = synchronized(lock) { paths.contains(path) }

    fun list(): List<String> = synchronized(lock) { paths.toList() }

    /** 按文件重读清单并补入默认项，覆盖内存。 */
    fun reload() {
        synchronized(lock) {
            paths.clear()
            // The load result is ignored here, so if reading fails, memory holds only the
            // defaults.
            load()
            for (default in defaults) paths.add(default)
        }
    }

    /** 文件不存在时补入默认项并写出清单文件。 */
    fun ensureFile() {
        synchronized(lock) {
            if (!file.isFile) {
                for (default in defaults) paths.add(default)
                save()
            }
        }
    }

    fun set(
        path: String,
        protect: Boolean
    ): Boolean = synchronized(lock) {
        // Paths are stored one per line, so a path containing a line break would come back as
        // separate entries.
        if (path.isBlank() || path.contains('\n') || path.contains('\r')) return false
        val changed = if (protect) paths.add(path) else paths.remove(path)
        // Adding a path that is already present, or removing one that is absent, returns false and
        // leaves the file untouched.
        if (changed) save()
        changed
    }

    /** 返回 false 表示清单文件存在却读取失败。 */
    private fun load(): Boolean =
        runCatching {
            if (!file.isFile) return true
            paths.addAll(file.readLines().map { it.trim() }.filter { it.isNotEmpty() })
        }.isSuccess

    private fun save() {
        // Write failures are swallowed, so memory can hold changes that the file lacks.
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(paths.joinToString("\n"))
        }
    }
}
