/*
 * Draws the home screen of a phone-hosted server: a status card, a share address, a start/stop
 * button and backup tools, plus the small card, switch-row and QR dialog pieces reused elsewhere.
 * HomeScreen gets the server status, tunnel status and access token from its caller, derives a
 * running flag and one share link, and passes them down to the cards. Start and stop go back up
 * through the caller's lambdas, while the QR and backup dialogs open through flags kept here. The
 * backup dialog keeps its own busy and pending state, and busy locks its buttons and dismissal
 * while a coroutine is working.
 */
package cyronex.ssfwq.ui

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cyronex.ssfwq.core.BackupManager
import cyronex.ssfwq.core.ServerPhase
import cyronex.ssfwq.core.ServerStatus
import cyronex.ssfwq.tunnel.TunnelPhase
import cyronex.ssfwq.tunnel.TunnelStatus

// ---------------------------------------------------------------------------
// 首页：状态 + 地址 + 控制 + 备份
// ---------------------------------------------------------------------------

@Composable
fun HomeScreen(
    status: ServerStatus,
    tunnel: TunnelStatus,
    token: String,
    onStart: () -> Unit,
    onStop: () -> Unit,
) {
    // Both dialog flags are held with remember, not rememberSaveable, so they return to false
    // whenever this composition is rebuilt.
    var showQr by remember { mutableStateOf(false) }
    var showBackup by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Keyed on context, so one manager lives as long as the context does. It is built from the
    // application context, so it does not hold on to the activity.
    val backupManager = remember(context) { BackupManager(context.applicationContext) }
    // Only RUNNING counts as running. STARTING, ERROR and every other phase are treated as not
    // running, both here and in the cards below.
    val running = status.phase == ServerPhase.RUNNING
    // 二维码 / 复制链接优先用公网地址，没有就用局域网
    val shareUrl: String? = tunnel.url?.let { "$it/?token=$token" }
        ?: status.lanAddress?.let { "http://$it:${status.port}/?token=$token" }

    // Scrolls vertically so every card stays reachable on short screens. The padding comes after
    // the scroll modifier, so the padding scrolls along with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        StatusCard(status, tunnel, running)

        if (running && shareUrl != null) {
            AddressCard(
                status = tunnel,
                shareUrl = shareUrl,
                token = token,
                onShowQr = { showQr = true },
            )
        }

        ControlCard(running = running, onStart = onStart, onStop = onStop)

        BackupCard(
            manager = backupManager,
            onManage = { showBackup = true },
        )

        Spacer(Modifier.height(4.dp))
    }

    // The dialogs sit outside the Column, so they float over the whole screen and do not scroll
    // with it. The QR dialog also needs a non-null shareUrl.
    if (showQr && shareUrl != null) {
        QrDialog(url = shareUrl, onDismiss = { showQr = false })
    }
    if (showBackup) {
        BackupDialog(manager = backupManager, onDismiss = { showBackup = false })
    }
}

/**
 * Shows one coloured dot and one label for the combined server and tunnel state, then an optional
 * message and the port line.
 */
@Composable
fun StatusCard(status: ServerStatus, tunnel: TunnelStatus, running: Boolean) {
    val scheme = MaterialTheme.colorScheme
    // Branch order matters. Server phases are checked first, so tunnel state only shows once the
    // server is running. For example, RUNNING with tunnel CONNECTING shows "正在打通公网…". A server
    // that is not running shows "已停止" even when the tunnel is ONLINE. Any other tunnel phase while
    // running falls to "仅局域网".
    val (label, color) = when {
        status.phase == ServerPhase.ERROR -> "启动失败" to scheme.error
        status.phase == ServerPhase.STARTING -> "启动中" to scheme.tertiary
        !running -> "已停止" to scheme.outline
        tunnel.phase == TunnelPhase.ONLINE -> "公网可用" to scheme.primary
        tunnel.phase == TunnelPhase.CONNECTING -> "正在打通公网…" to scheme.tertiary
        tunnel.phase == TunnelPhase.ERROR -> "公网异常" to scheme.error
        else -> "仅局域网" to scheme.primary
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = scheme.surfaceContainer),
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .background(color, CircleShape)
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    label,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Medium,
                    color = scheme.onSurface,
                )
            }
            // The message is drawn in the error colour whenever it is non-null, whatever the phase
            // is.
            status.message?.let { message ->
                Spacer(Modifier.height(8.dp))
                Text(
                    message,
                    style = MaterialTheme.typography.bodySmall,
                    color = scheme.error,
                )
            }
            // The port line appears only while running, so a stopped server shows no port.
            if (running) {
                Spacer(Modifier.height(10.dp))
                Text(
                    "端口 ${status.port} · 仅监听本机回环地址",
                    style = MaterialTheme.typography.bodySmall,
                    color = scheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * The headline and the tappable address follow status.url, the tunnel URL. The copy and QR buttons
 * use shareUrl instead, which may be the LAN link. So when there is no tunnel URL, the card shows
 * a message while the buttons still share the LAN address.
 */
@Composable
private fun AddressCard(
    status: TunnelStatus,
    shareUrl: String,
    token: String,
    onShowQr: () -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    val scheme = MaterialTheme.colorScheme

    AppCard {
        Text(
            if (status.url != null) "公网访问地址" else "局域网访问地址",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(10.dp))

        val url = status.url
        if (url != null) {
            // 点击地址时附带令牌，用内置浏览器打开
            SelectionContainer {
                Text(
                    text = url,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 13.sp,
                    color = scheme.primary,
                    modifier = Modifier.clickable {
                        // The tunnel URL is tapped raw and the token is added by withToken. This
                        // gives the same link shape as shareUrl unless the URL already has a
                        // query.
                        BrowserActivity.open(context, withToken(url, token))
                    },
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "点击地址可用内置浏览器直接进入管理界面（自动携带令牌）",
                style = MaterialTheme.typography.bodySmall,
                color = scheme.onSurfaceVariant,
            )
        } else {
            // Shows the tunnel's own message if there is one. Otherwise it shows a "requesting
            // address" placeholder.
            Text(
                status.message ?: "正在申请公网地址…",
                style = MaterialTheme.typography.bodyMedium,
                color = scheme.onSurfaceVariant,
            )
        }

        Spacer(Modifier.height(14.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The copied text is exactly shareUrl, token included.
            FilledTonalButton(onClick = {
                clipboard.setText(AnnotatedString(shareUrl))
                Toast.makeText(context, "已复制访问链接", Toast.LENGTH_SHORT).show()
            }) { Text("复制链接") }
            Spacer(Modifier.width(10.dp))
            FilledTonalButton(onClick = onShowQr) { Text("二维码") }
        }
    }
}

/** 拼接访问令牌，得到真正可登录的完整链接。 */
private fun withToken(base: String, token: String): String {
    // A blank token leaves the link unchanged. Otherwise "base/p" plus "abc" gives
    // "base/p?token=abc", and "base/?a=1" plus "abc" gives "base/?a=1&token=abc".
    if (token.isBlank()) return base
    val sep = if (base.contains('?')) "&" else "?"
    return "$base${sep}token=$token"
}

@Composable
private fun ControlCard(running: Boolean, onStart: () -> Unit, onStop: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    AppCard {
        // One button does both jobs. Both the click target and the colours switch on running.
        // During STARTING, running is false, so the button still reads start and calls onStart.
        Button(
            onClick = if (running) onStop else onStart,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(16.dp),
            colors = if (running) ButtonDefaults.buttonColors(
                containerColor = scheme.errorContainer,
                contentColor = scheme.onErrorContainer,
            ) else ButtonDefaults.buttonColors(),
        ) {
            Text(if (running) "停止服务器" else "启动服务器")
        }
    }
}

/**
 * 备份卡片：一键把整个服务器目录打包成 zip。
 */
@Composable
private fun BackupCard(manager: BackupManager, onManage: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val scheme = MaterialTheme.colorScheme
    var busy by remember { mutableStateOf(false) }

    AppCard {
        Text("备份", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        Text(
            "把整个服务器目录打包成 zip，保存在 Download/随身服务器备份，不会放进服务器目录里被误删。",
            style = MaterialTheme.typography.bodySmall,
            color = scheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Button(
                enabled = !busy,
                onClick = {
                    if (busy) return@Button
                    busy = true
                    scope.launch {
                        runBackup(context, manager) { busy = it }
                    }
                },
            ) {
                Text(if (busy) "正在备份…" else "立即备份")
            }
            Spacer(Modifier.width(10.dp))
            FilledTonalButton(onClick = onManage) { Text("管理备份") }
        }
    }
}

/**
 * 备份管理弹窗：列出已有备份，可恢复 / 删除。
 */
@Composable
private fun BackupDialog(manager: BackupManager, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // busy and pending are each kept both as a State object and as a delegated var.
    // applyBackupChoice receives the State objects themselves, so it can read and write the same
    // values this dialog uses.
    var items by remember { mutableStateOf<List<BackupManager.BackupItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val pendingState = remember { mutableStateOf<Pair<BackupManager.BackupItem, Boolean>?>(null) } // item, isRestore
    var pending by pendingState

    // reload is remembered per manager. It lists backups on the IO dispatcher, then sets items and
    // loading back on the caller's context. loading only ever goes from true to false, so later
    // reloads keep the old list on screen until the new one arrives.
    val reload = remember(manager) {
        suspend {
            items = withContext(Dispatchers.IO) { listBackups(manager) }
            loading = false
        }
    }
    // Runs once when the dialog enters composition. If the dialog is dismissed first, the load is
    // cancelled.
    LaunchedEffect(Unit) { reload() }

    // Back presses and outside taps are ignored while busy is true. The lambda reads busy through
    // its State each time it is called, so it always sees the current value.
    val safeDismiss = remember(onDismiss) { { if (!busy) onDismiss() } }

    Dialog(onDismissRequest = safeDismiss) {
        Card(shape = RoundedCornerShape(26.dp)) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 560.dp)
                    .padding(20.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "备份管理",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // This calls onDismiss directly, but it is disabled while busy, which matches
                    // safeDismiss.
                    TextButton(onClick = onDismiss, enabled = !busy) { Text("关闭") }
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    "恢复前会自动再做一次安全备份；恢复完成后建议重启服务器。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(10.dp))

                // One of three views is shown: a loading note until the first load ends, an
                // empty-state hint, or the scrollable list. The list is capped at 380dp so the
                // dialog stays within 560dp.
                when {
                    loading -> Text(
                        "正在读取备份列表…",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    items.isEmpty() -> Text(
                        "还没有备份。回到首页点「立即备份」创建一个。",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    else -> Column(
                        modifier = Modifier
                            .heightIn(max = 380.dp)
                            .verticalScroll(rememberScrollState())
                    ) {
                        items.forEach { item ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        item.name,
                                        style = MaterialTheme.typography.bodyMedium,
                                        fontFamily = FontFamily.Monospace,
                                    )
                                    Text(
                                        "${formatSize(item.size)} · ${formatTime(item.modifiedAtMillis)}",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                // Setting pending opens the confirmation dialog below. The Boolean
                                // is true for restore and false for delete.
                                TextButton(
                                    enabled = !busy,
                                    onClick = {
                                        if (busy) return@TextButton
                                        pending = item to true
                                    },
                                ) { Text("恢复") }
                                TextButton(
                                    enabled = !busy,
                                    onClick = {
                                        if (busy) return@TextButton
                                        pending = item to false
                                    },
                                ) { Text("删除") }
                            }
                        }
                    }
                }
            }
        }
    }

    // 二次确认弹窗（恢复 / 删除）
    pending?.let { (item, isRestore) ->
        AlertDialog(
            onDismissRequest = { if (!busy) pending = null },
            title = {
                Text(if (isRestore) "确认恢复备份？" else "确认删除备份？")
            },
            text = {
                Text(
                    if (isRestore) {
                        "将用「${item.name}」覆盖当前服务器目录，恢复前会自动创建一份安全备份。恢复后建议重启服务器。"
                    } else {
                        "删除后无法找回，确定删除「${item.name}」吗？"
                    }
                )
            },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        busy = true
                        scope.launch {
                            // Both tasks go through one helper, which is given reload and both
                            // State holders so it can refresh the list itself.
                            try {
                                applyBackupChoice(isRestore, context, reload, manager, item, busyState, pendingState)
                            } finally {
                                // The finally block always clears busy and pending, even if the
                                // helper throws or the coroutine is cancelled. This keeps the
                                // dialog from staying locked.
                                busy = false
                                pending = null
                            }
                        }
                    },
                ) { Text(if (isRestore) "恢复" else "删除") }
            },
            dismissButton = {
                TextButton(enabled = !busy, onClick = { pending = null }) { Text("取消") }
            },
        )
    }
}

/**
 * For example, 512 gives "512 B", 1536 gives "1.5 KB" and 5242880 gives "5.0 MB". There is no GB
 * step, so larger files stay in MB. Locale.CHINA keeps the decimal point as '.'.
 */
private fun formatSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024L * 1024 -> "%.1f KB".format(Locale.CHINA, bytes / 1024.0)
    else -> "%.1f MB".format(Locale.CHINA, bytes / (1024.0 * 1024.0))
}

/**
 * A new SimpleDateFormat is made on each call, so no formatter instance is shared. It formats in
 * the device's default time zone.
 */
private fun formatTime(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(millis))

// ---------------------------------------------------------------------------
// 通用：开关行 / 卡片壳 / 二维码弹窗
// ---------------------------------------------------------------------------

@Composable
fun SwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // The text column takes the leftover width through weight, so the switch stays at the end of
    // the row even with long subtitles.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.width(12.dp))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
fun AppCard(content: @Composable () -> Unit) {
    // A flat, full-width card with zero elevation. Its content goes into a padded Column, so the
    // children callers pass in stack vertically.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Column(modifier = Modifier.padding(18.dp)) { content() }
    }
}

@Composable
fun QrDialog(url: String, onDismiss: () -> Unit) {
    // The QR bitmap is built during composition and rebuilt only when url changes. Its result must
    // be an Android Bitmap, since asImageBitmap is called on it.
    val bitmap = remember(url) { generateQrCode(url) }
    Dialog(onDismissRequest = onDismiss) {
        Card(shape = RoundedCornerShape(28.dp)) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("扫码访问", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(16.dp))
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "访问二维码",
                    modifier = Modifier.size(260.dp),
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    "二维码已包含访问令牌",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(12.dp))
                // Closing works through this button or through the dialog's own dismissal. Unlike
                // the backup dialog, nothing here blocks it.
                TextButton(onClick = onDismiss) { Text("关闭") }
            }
        }
    }
}
