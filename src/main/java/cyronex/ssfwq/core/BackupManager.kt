/*
 * Makes zip backups of the storage root from StorageManager, lists and deletes them, and restores
 * the root from one of them. Backups go to the first usable backup directory, and each file is
 * addressed by its plain file name. Every public method holds both the instance monitor and the
 * lock object. Because both are reentrant, restore can call create to snapshot the current state
 * before it wipes and refills the root.
 */
package cyronex.ssfwq.core

import android.content.Context
import android.os.Environment
import java.io.BufferedOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class BackupManager(
    private val context: Context
) {
    data class BackupItem(
        val name: String,
        val size: Long,
        val modifiedAtMillis: Long
    )

    private val lock = Any()

    @Synchronized
    fun create(): File? {
        synchronized(lock) {
            val root = StorageManager.root(context)
            if (!root.isDirectory) return null
            val dir = backupDir() ?: return null
            // If the timestamped name is already taken, uniqueFile adds a numeric suffix.
            val target = uniqueFile(dir, "备份-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(Date())}.zip")
            // Written to a hidden partial file first, then renamed once the archive is complete.
            val temp = File(dir, ".${target.name}.part")
            // The block's result is the rename's Boolean, and any thrown exception becomes false.
            // Either way the partial file is removed and null is returned.
            return runCatching {
                ZipOutputStream(BufferedOutputStream(temp.outputStream())).use { zip ->
                    root.walkTopDown()
                        .onEnter { it == root || !isTemporary(it.name) }
                        .filter { it.isFile && !isTemporary(it.name) }
                        .forEach { file ->
                            val name = file.relativeTo(root).invariantSeparatorsPath
                            // Entry names are relative to the root and use forward slashes
                            // whatever the platform separator is.
                            if (name.isEmpty()) return@forEach
                            zip.putNextEntry(ZipEntry(name).apply { time = file.lastModified() })
                            file.inputStream().use { it.copyTo(zip) }
                            zip.closeEntry()
                        }
                }
                temp.renameTo(target)
            }.getOrDefault(false).let { ok ->
                if (!ok) {
                    runCatching { temp.delete() }
                    null
                } else {
                    // A reported rename is only trusted if the target now exists as a regular
                    // file.
                    target.takeIf { it.isFile } ?: run {
                        runCatching { target.delete() }
                        null
                    }
                }
            }
        }
    }

    @Synchronized
    fun list(): List<BackupItem> {
        synchronized(lock) {
            // Returns backups newest first, and an empty list when no backup directory is usable
            // or the listing fails.
            val dir = backupDir() ?: return emptyList()
            return dir.listFiles().orEmpty()
                .filter { it.isFile && it.extension.equals("zip", ignoreCase = true) }
                .map { BackupItem(it.name, it.length(), it.lastModified()) }
                .sortedByDescending { it.modifiedAtMillis }
        }
    }

    @Synchronized
    fun restore(name: String): Boolean {
        synchronized(lock) {
            val file = safeBackupFile(name) ?: return false
            // Back up the current state before it gets replaced.
            if (create() == null) return false
            val root = StorageManager.root(context)
            val zip = runCatching { ZipFile(file) }.getOrNull() ?: return false
            return zip.use { archive ->
                val canonicalRoot = root.canonicalFile
                val prefix = canonicalRoot.path + File.separator
                // Reject the whole archive if any entry is blank or resolves outside the root.
                val entries = Collections.list(archive.entries()).map { entry ->
                    if (entry.name.isBlank()) return false
                    val output = File(canonicalRoot, entry.name).canonicalFile
                    // The trailing separator in the prefix keeps a sibling such as root2 from
                    // counting as inside root.
                    val inside = output.path == canonicalRoot.path || output.path.startsWith(prefix)
                    if (!inside) return false
                    entry to output
                }
                // Everything under the root is deleted before extraction begins.
                root.listFiles().orEmpty().forEach { old ->
                    if (!runCatching { old.deleteRecursively() }.getOrDefault(false)) return false
                }
                entries.forEach { (entry, output) ->
                    if (entry.isDirectory) {
                        if (!output.isDirectory && !output.mkdirs()) return false
                    } else {
                        // Parent directories are created because archives need not contain
                        // explicit directory entries.
                        output.parentFile?.mkdirs()
                        archive.getInputStream(entry).use { input -> output.outputStream().use { input.copyTo(it) } }
                    }
                }
                true
            }
        }
    }

    @Synchronized
    fun delete(name: String): Boolean {
        synchronized(lock) {
            val file = safeBackupFile(name) ?: return false
            return runCatching { file.delete() }.getOrDefault(false)
        }
    }

    private fun backupDir(): File? {
        // Tries a folder under the public Downloads directory first, then a backups folder in the
        // app's external files directory.
        val candidates = listOfNotNull(
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), BACKUP_DIR_NAME),
            context.getExternalFilesDir(null)?.let { File(it, "backups") }
        )
        return candidates.firstNotNullOfOrNull { candidate ->
            val usable = candidate.isDirectory || runCatching { candidate.mkdirs() }.getOrDefault(false)
            // A candidate is used only if it is, or can be made, a directory and is writable.
            candidate.takeIf { usable && runCatching { candidate.canWrite() }.getOrDefault(false) }
        }
    }

    private fun safeBackupFile(name: String): File? {
        // Only bare names ending in .zip are accepted. For example, ../x.zip fails here because it
        // contains a slash.
        if (name.isBlank() || '/' in name || '\\' in name || !name.endsWith(".zip", true)) return null
        val dir = backupDir() ?: return null
        val file = runCatching { File(dir, name).canonicalFile }.getOrNull() ?: return null
        val prefix = runCatching { dir.canonicalFile.path + File.separator }.getOrNull() ?: return null
        // The canonical path must stay inside the backup directory and point to an existing file.
        return file.takeIf { it.path.startsWith(prefix) && it.isFile }
    }

    private fun uniqueFile(dir: File, name: String): File {
        var target = File(dir, name)
        if (!target.exists()) return target
        val base = name.removeSuffix(".zip")
        var index = 2
        // For example, if X.zip exists, X-2.zip is tried next, then X-3.zip, until a free name is
        // found.
        while (target.exists()) target = File(dir, "$base-$index.zip").also { index++ }
        return target
    }

    private fun isTemporary(name: String): Boolean {
        val lower = name.lowercase(Locale.ROOT)
        // Matching is case-insensitive, so a.PART counts as temporary, and so does the .part file
        // that create writes.
        return TEMP_SUFFIXES.any { lower.endsWith(it) } || lower.startsWith(".upload-")
    }

    private companion object {
        const val BACKUP_DIR_NAME = "随身服务器备份"
        val TEMP_SUFFIXES = listOf(".tmp", ".part", ".crdownload", ".download")
    }
}
