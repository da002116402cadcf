/*
 * Creates a backup on Dispatchers.IO, clears busy through the callback, then toasts the new file's
 * name, or a failure message when create returns null.
 */
package cyronex.ssfwq.ui

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cyronex.ssfwq.core.BackupManager

suspend fun runBackup(context: Context, manager: BackupManager, busy: (Boolean) -> Unit) {
    val file = withContext(Dispatchers.IO) { manager.create() }
    busy(false)
    Toast.makeText(
        context,
        if (file != null) "备份成功：${file.name}" else "备份失败，请检查存储空间",
        Toast.LENGTH_LONG,
    ).show()
}
