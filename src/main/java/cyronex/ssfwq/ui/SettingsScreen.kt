/*
 * Builds two stateless Compose screens, settings and a first-run intro, each as a scrollable
 * column on the theme's surface colour. The settings screen stacks three cards: keep-alive
 * guidance with a button that hands off to the caller's battery-settings callback, an auto-start
 * switch, and an about card. The intro and about cards show the same author constants through
 * InfoLine. The intro ends with a continue button, and the about card can copy the primary email
 * to the clipboard. Nothing here holds state, so every change leaves through a callback.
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
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * autoStart is only displayed, and toggling calls onAutoStartChange, so the switch moves only when
 * the caller passes the new value back in. verticalScroll sits before padding, so the padding
 * scrolls with the content.
 */
@Composable fun SettingsScreen(autoStart: Boolean, onAutoStartChange: (Boolean) -> Unit, onBatterySettings: () -> Unit) = Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
    AppCard { KeepAliveContent(onBatterySettings) }
    AppCard { SwitchRow("开机自动启动", "仅在系统允许的前提下生效", autoStart, onAutoStartChange) }
    AboutCard()
    Spacer(Modifier.height(4.dp))
}
/**
 * This has no layout of its own; its text, spacers and button are emitted straight into the
 * enclosing AppCard content.
 */
@Composable private fun KeepAliveContent(onBatterySettings: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    Text("后台保活", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleSmall); Spacer(Modifier.height(8.dp))
    Text("已使用前台服务常驻。若系统仍会清理后台，请将本应用加入电池优化白名单，并在厂商的自启动管理中允许运行。", color = colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall); Spacer(Modifier.height(12.dp))
    // The button only invokes onBatterySettings, so which settings page opens is up to the caller.
    FilledTonalButton(onBatterySettings) { Text("打开电池优化设置") }
}
/**
 * Shared by the intro screen and the about card, so editing it changes both.
 */
private const val COPYRIGHT = "© 2026 张三 · 保留所有权利"
@Composable fun AuthorIntroScreen(onContinue: () -> Unit) = Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).verticalScroll(rememberScrollState()).padding(28.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
    Text("随身服务器", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium); Spacer(Modifier.height(10.dp))
    Text("把你的手机变成一台随时可访问的服务器", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium); Spacer(Modifier.height(28.dp))
    AppCard { Text("关于", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleSmall); Spacer(Modifier.height(10.dp))
        InfoLine("作者", AUTHOR_NAME); InfoLine("作者邮箱", AUTHOR_EMAIL); InfoLine("备用邮箱", AUTHOR_BACKUP_EMAIL); InfoLine("作者快手号", AUTHOR_KUAISHOU); Spacer(Modifier.height(8.dp))
        Text(COPYRIGHT, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
    // Pressing continue only calls onContinue, so recording that the intro was seen is left to the
    // caller.
    Spacer(Modifier.height(24.dp)); Button(onContinue, Modifier.fillMaxWidth()) { Text("我已知晓，继续") }
}
/**
 * The fixed 92dp label width keeps the values of consecutive rows aligned in one column.
 */
@Composable fun InfoLine(label: String, value: String) = Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
    // SelectionContainer lets the value be long-pressed and selected, while the label stays
    // unselectable.
    Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.width(92.dp), style = MaterialTheme.typography.bodySmall)
    // E-mail addresses and numeric ids are shown in a monospace font
    SelectionContainer { Text(value, fontFamily = if (value.contains("@") || value.all { it.isDigit() }) FontFamily.Monospace else FontFamily.Default, style = MaterialTheme.typography.bodySmall) }
}
/**
 * Read by both the intro and about cards; the two email constants contain '@' and the last
 * constant is all digits, so all three render monospace in InfoLine.
 */
private const val AUTHOR_NAME = "张三"
private const val AUTHOR_EMAIL = "author@mail.example"
private const val AUTHOR_BACKUP_EMAIL = "author.backup@mail.example"
private const val AUTHOR_KUAISHOU = "1234567890"
@Composable private fun AboutCard() {
    // Both locals are read during composition because the click lambda below runs outside
    // composition, where CompositionLocals cannot be read.
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    AppCard {
        Text("关于", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(10.dp)); InfoLine("作者", AUTHOR_NAME); InfoLine("作者邮箱", AUTHOR_EMAIL); InfoLine("备用邮箱", AUTHOR_BACKUP_EMAIL); InfoLine("作者快手号", AUTHOR_KUAISHOU)
        Spacer(Modifier.height(8.dp))
        Text(COPYRIGHT, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(10.dp))
        // Only the primary email is copied, never the backup one. The short toast confirms the
        // copy.
        FilledTonalButton({ clipboard.setText(AnnotatedString(AUTHOR_EMAIL)); Toast.makeText(context, "已复制作者邮箱", Toast.LENGTH_SHORT).show() }) { Text("复制作者邮箱") }
    }
}
