/*
 * Builds the persistent notification for the server's foreground service. createChannel registers
 * a minimum-importance channel under CHANNEL_ID, and build posts to that channel, so the channel
 * should exist before a built notification is shown on Android 8 and later. Tapping the
 * notification opens MainActivity, and its single action sends ServerService.ACTION_STOP back to
 * the service.
 */
package cyronex.ssfwq.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import cyronex.ssfwq.R
import cyronex.ssfwq.ui.MainActivity

object NotificationHelper {
    const val CHANNEL_ID = "server_status"

    /**
     * Re-registering an existing channel ID is allowed by NotificationManager and only updates its
     * name and description, so this can run on every start.
     */
    fun createChannel(context: Context) {
        val ch = NotificationChannel(
            CHANNEL_ID,
            "服务器运行状态",
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            description = "服务器在后台常驻运行时显示"
            setShowBadge(false)
        }
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(ch)
    }

    fun build(context: Context, contentText: String): Notification {
        val openApp = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // FLAG_IMMUTABLE is required for apps targeting Android 12 and later, and
        // FLAG_UPDATE_CURRENT replaces any matching pending intent's extras rather than keeping
        // old ones.
        val stopIntent = PendingIntent.getService(
            context, 1,
            Intent(context, ServerService::class.java).setAction(ServerService.ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Silent, only-alert-once output lets build be called again with new contentText to update
        // the shown text without sound, and FOREGROUND_SERVICE_IMMEDIATE skips the platform's
        // display delay for foreground services.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_server)
            .setContentTitle("随身服务器运行中")
            .setContentText(contentText)
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(openApp)
            .addAction(0, "停止", stopIntent)
            .build()
    }
}
