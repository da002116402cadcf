/*
 * Keeps the server screen's fixed text labels as lambda values on one object, so each lambda is
 * built once and then reused. The RowScope lambdas fit button content slots, and the plain lambdas
 * fit text field label and placeholder slots.
 */
package cyronex.ssfwq.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private object ServerScreenLambdas {
    val storagePermissionLabel: @Composable RowScope.() -> Unit =
        { Text("授予存储权限") }
    val openDirectoryLabel: @Composable RowScope.() -> Unit =
        { Text("打开目录") }
    val tunnelTokenLabel: @Composable () -> Unit =
        { Text("隧道令牌") }
    val domainLabel: @Composable () -> Unit =
        { Text("公网域名") }
    val domainHint: @Composable () -> Unit =
        { Text("例如 server.example.com") }
    val saveAndReconnectLabel: @Composable RowScope.() -> Unit =
        { Text("保存并重连") }
    val copyLogLabel: @Composable RowScope.() -> Unit =
        { Text("复制日志") }
    val reconnectPublicLabel: @Composable RowScope.() -> Unit =
        { Text("重连公网") }
}
