/*
 * Carries out a confirmed backup choice: with restore false it deletes the named backup, otherwise
 * it restores it and, on success, reloads protection via ServerService. File work runs on
 * Dispatchers.IO, then a toast reports the result, and busy, pending and reload reset the caller's
 * state.
 */
package cyronex.ssfwq.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cyronex.ssfwq.core.BackupManager
import cyronex.ssfwq.core.BackupManager.BackupItem
import cyronex.ssfwq.service.ServerService

suspend fun applyBackupChoice(
    restore: Boolean,
    context: Context,
    reload: suspend () -> Unit,
    manager: BackupManager,
    item: BackupItem,
    busy: MutableState<Boolean>,
    pending: MutableState<Pair<BackupItem, Boolean>?>,
) {
    if (!restore) {
        val deleted = withContext(Dispatchers.IO) { manager.delete(item.name) }
        Toast.makeText(
            context,
            if (deleted) "已删除备份" else "删除失败",
            Toast.LENGTH_SHORT,
        ).show()
    } else {
        val success = withContext(Dispatchers.IO) { manager.restore(item.name) }
        if (success) {
            ServerService.reloadProtection()
            Toast.makeText(
                context,
                "已恢复备份，建议重启服务器",
                Toast.LENGTH_LONG,
            ).show()
        } else {
            Toast.makeText(
                context,
                "恢复失败：备份文件无效或存储空间不足",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
    // Reached after either branch, so a false result from delete or restore still clears busy and
    // the pending choice before reload runs.
    busy.value = false
    pending.value = null
    reload()
}
