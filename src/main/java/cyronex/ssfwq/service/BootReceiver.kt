/*
 * Starts the server after the device boots, but only when the boot-start setting is on; any other
 * broadcast action is ignored.
 */
package cyronex.ssfwq.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cyronex.ssfwq.core.ServerConfig

/** 开机广播：打开了「开机自动启动」时启动服务器。 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        ServerConfig.init(context)
        if (ServerConfig.autoStartOnBoot) ServerService.start(context)
    }
}
