/*
 * Keeps settings screen content as Compose lambda values on one object, so each lambda is created
 * once and then reused. The object holds an author information block and the labels for three
 * buttons. The labels take a RowScope receiver to match button content slots, while the author
 * block takes no receiver.
 */
package cyronex.ssfwq.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private object SettingsScreenLambdas {
    /**
     * Emits its heading, info rows, divider and notice texts without a wrapping layout, so the
     * caller's container decides how they are arranged; the height-only spacers only add gaps when
     * that container stacks its children vertically.
     */
    val authorSection: @Composable () -> Unit = {
        Text(
            text = "作者信息",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.height(10.dp))
        InfoLine("作者", "示例作者")
        InfoLine("作者邮箱", "author@mail.example")
        InfoLine("备用邮箱", "backup@mail.example")
        InfoLine("作者快手号", "1234567890")

        Spacer(Modifier.height(12.dp))
        HorizontalDivider()
        Spacer(Modifier.height(12.dp))

        Text(
            text = "© 2026 示例作者 · 保留所有权利",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "本应用由作者独立开发并提供，请勿用于任何违法用途。使用本应用即表示你理解并同意自行承担因使用产生的全部责任。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    val startUsingLabel: @Composable RowScope.() -> Unit =
        { Text("开始使用") }
    val copyAuthorEmailLabel: @Composable RowScope.() -> Unit =
        { Text("复制作者邮箱") }
    val removeBackgroundLimitLabel: @Composable RowScope.() -> Unit =
        { Text("去设置后台限制") }
}
