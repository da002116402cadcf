/*
 * Suspending pass-through that returns whatever manager.list yields.
 */
package cyronex.ssfwq.ui

import cyronex.ssfwq.core.BackupManager
import cyronex.ssfwq.core.BackupManager.BackupItem

suspend fun listBackups(manager: BackupManager): List<BackupItem> {
    return manager.list()
}
