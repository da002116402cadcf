/*
 * Renders the server control screen as a single vertical scroll of cards: power mode, performance
 * switches, storage location, an optional fixed domain, run info and the tunnel log. Every setting
 * value comes in as a parameter, and every change leaves through a callback, so the screen never
 * stores those settings itself. The only local state is two expand flags and the draft token and
 * domain text while the domain section is open. SectionHeader, InfoRow and PerfSwitchRow are
 * private row layouts reused by the cards.
 */
package cyronex.ssfwq.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cyronex.ssfwq.core.PowerMode
import cyronex.ssfwq.core.ServerPhase
import cyronex.ssfwq.core.ServerStatus
import cyronex.ssfwq.tunnel.TunnelStatus

/**
 * The chips and switches are controlled. They show only what the caller passes in, so a tap moves
 * a chip or switch only once the caller feeds the new value back and the screen recomposes.
 */
@Composable
fun ServerScreen(
    status: ServerStatus,
    tunnel: TunnelStatus,
    rootPath: String,
    storageGranted: Boolean,
    tunnelToken: String,
    customDomain: String,
    powerMode: PowerMode,
    onPowerModeChange: (PowerMode) -> Unit,
    gzip: Boolean,
    cache: Boolean,
    conditional: Boolean,
    wakeLock: Boolean,
    onGzipChange: (Boolean) -> Unit,
    onCacheChange: (Boolean) -> Unit,
    onConditionalChange: (Boolean) -> Unit,
    onWakeLockChange: (Boolean) -> Unit,
    onOpenDirectory: () -> Unit,
    onGrantStorage: () -> Unit,
    onRestartTunnel: () -> Unit,
    onSaveNamedTunnel: (token: String, domain: String) -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    // Only the RUNNING phase counts as running. Any other phase hides the restart notice and makes
    // the port row show its placeholder instead of status.port.
    val running = status.phase == ServerPhase.RUNNING
    // These flags use remember rather than rememberSaveable. They survive recomposition but reset
    // to collapsed when the screen leaves composition, for example on a configuration change.
    var showLog by remember { mutableStateOf(false) }
    var showDomain by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.surface)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AppCard {
            Text(
                "服务器工作模式",
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One chip is drawn per enum entry, in declaration order, and a chip is selected
                // when it equals powerMode. Tapping the chip that is already selected still calls
                // onPowerModeChange with the same mode.
                PowerMode.entries.forEach { mode ->
                    FilterChip(
                        selected = mode == powerMode,
                        onClick = { onPowerModeChange(mode) },
                        label = { Text(mode.label) },
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                powerMode.summary,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                powerMode.detail,
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The notice says a mode change applies only after a restart, so it appears only while
            // the server is running, when that restart actually matters.
            if (running) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "切换后需重启服务器才会生效",
                    color = colors.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        AppCard {
            Text(
                "性能功能开关",
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "改动后重启服务器生效。性能模式影响最明显。",
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Each row passes its callback straight to the Switch. The card's own hint says
            // changes apply only after a server restart, and nothing here triggers one.
            PerfSwitchRow(
                title = "gzip 压缩传输",
                desc = "HTML/CSS/JS/JSON 体积通常减小 60%~80%，隧道流量更省、打开更快",
                checked = gzip,
                onChange = onGzipChange,
            )
            PerfSwitchRow(
                title = "浏览器缓存 1 小时",
                desc = "图片、脚本、样式第二次访问不再重新下载（页面 HTML 不缓存）",
                checked = cache,
                onChange = onCacheChange,
            )
            PerfSwitchRow(
                title = "304 条件请求",
                desc = "资源没变时只回一个 304，不再重传内容",
                checked = conditional,
                onChange = onConditionalChange,
            )
            PerfSwitchRow(
                title = "CPU 唤醒锁",
                desc = "息屏后保持满速，耗电增加；Wi-Fi 锁所有模式都已开启",
                checked = wakeLock,
                onChange = onWakeLockChange,
            )
        }

        AppCard {
            Text(
                "存储位置",
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(8.dp))
            SelectionContainer {
                Text(
                    rootPath,
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(6.dp))
            // storageGranted picks both the message and its colour. The missing-permission text is
            // drawn in the error colour.
            Text(
                if (storageGranted) "文件保存在公共目录，可在文件管理器中直接打开。"
                else "未授予存储权限，服务器无法写入 Download/随身服务器。",
                color = if (storageGranted) colors.onSurfaceVariant else colors.error,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.Top) {
                // The grant button appears only while permission is missing. The open button is
                // always shown but stays disabled until storageGranted is true.
                if (!storageGranted) {
                    FilledTonalButton(onClick = onGrantStorage) { Text("授予存储权限") }
                    Spacer(Modifier.width(10.dp))
                }
                FilledTonalButton(
                    onClick = onOpenDirectory,
                    enabled = storageGranted,
                ) { Text("打开目录") }
            }
        }

        AppCard {
            // The lambda flips showDomain. Collapsing removes the whole block below from
            // composition, including the draft text state.
            SectionHeader("固定域名（可选）", showDomain) { showDomain = !showDomain }
            if (showDomain) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "默认使用 Cloudflare 随机域名。如需固定域名，请在 Cloudflare 后台创建 Named Tunnel，填入隧道令牌和域名；留空则恢复随机域名。",
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(10.dp))
                // The drafts are keyed on showDomain and on the saved value. Reopening the
                // section, or a new tunnelToken or customDomain arriving from the caller, resets
                // the fields to the saved values and drops unsaved edits. Inside this block
                // showDomain is always true, so in practice only the saved value changes the key.
                var tokenText by remember(showDomain, tunnelToken) { mutableStateOf(tunnelToken) }
                var domainText by remember(showDomain, customDomain) { mutableStateOf(customDomain) }
                OutlinedTextField(
                    value = tokenText,
                    onValueChange = { tokenText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("隧道令牌（TUNNEL_TOKEN）") },
                    minLines = 2,
                    maxLines = 4,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = domainText,
                    onValueChange = { domainText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("自定义域名") },
                    placeholder = { Text("如 app.example.com") },
                    singleLine = true,
                )
                Spacer(Modifier.height(12.dp))
                // Both fields are trimmed before saving, so whitespace-only input arrives as an
                // empty string. The hint text treats empty input as a return to the random domain.
                // The toast follows the callback call directly.
                FilledTonalButton(onClick = {
                    onSaveNamedTunnel(tokenText.trim(), domainText.trim())
                    Toast.makeText(context, "已保存，隧道将重新连接", Toast.LENGTH_SHORT).show()
                }) { Text("保存") }
            }
        }

        AppCard {
            Text(
                "运行信息",
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(10.dp))
            // The port number is shown only while running. For example, a server in any phase
            // other than RUNNING shows the placeholder text even if status.port holds a value.
            InfoRow("监听端口", if (running) status.port.toString() else "未启动")
            // A null LAN address or tunnel URL falls back to a fixed placeholder text rather than
            // an empty value.
            InfoRow("局域网地址", status.lanAddress ?: "暂无")
            InfoRow("公网域名", tunnel.url ?: "随机域名")
        }

        AppCard {
            SectionHeader("隧道日志", showLog) { showLog = !showLog }
            if (showLog) {
                Spacer(Modifier.height(6.dp))
                Text(
                    tunnel.log.takeLast(30).joinToString("\n"),
                    color = colors.onSurfaceVariant,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 15.sp,
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.Top) {
                FilledTonalButton(onClick = {
                    clipboard.setText(AnnotatedString(tunnel.log.joinToString("\n")))
                    Toast.makeText(context, "隧道日志已复制", Toast.LENGTH_SHORT).show()
                }) { Text("复制") }
                Spacer(Modifier.width(10.dp))
                // The reconnect button is shown whether or not the log section is expanded.
                FilledTonalButton(onClick = onRestartTunnel) { Text("重新连接") }
            }
        }
        Spacer(Modifier.height(4.dp))
    }
}

/**
 * The title takes all the width left after the button, which keeps the toggle at the right edge.
 * The button label follows expanded and shows the action a tap will perform.
 */
@Composable
private fun SectionHeader(title: String, expanded: Boolean, onToggle: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            title,
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.titleSmall,
        )
        TextButton(onClick = onToggle) { Text(if (expanded) "收起" else "展开") }
    }
}

/**
 * The label sits in a fixed 88dp column, so values in consecutive rows line up. A label longer
 * than that wraps inside the column rather than pushing the value aside.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            modifier = Modifier.width(88.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The value is selectable so addresses and URLs can be copied. It uses monospace to keep
        // digits and dots evenly spaced.
        SelectionContainer {
            Text(value, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The text column takes weight 1f, so long descriptions wrap while the Switch keeps its size at
 * the right edge. The 12dp spacer keeps wrapped text off the switch.
 */
@Composable
private fun PerfSwitchRow(title: String, desc: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            Text(
                desc,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.width(12.dp))
        // The Switch shows checked as given and forwards the requested new state to onChange
        // without keeping it, so it stays put until the caller passes the updated value back in.
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
