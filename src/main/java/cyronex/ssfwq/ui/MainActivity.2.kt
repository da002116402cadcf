package cyronex.ssfwq.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cyronex.ssfwq.core.PowerMode
import cyronex.ssfwq.core.ServerStatus
import cyronex.ssfwq.tunnel.TunnelStatus

/**
 * 主界面骨架：顶栏标题 + 底部三个标签页（0 首页，1 服务器，2 设置），其余索引按首页处理。
 */
@Composable
private fun AppScaffold(
    tab: Int, onTabChange: (Int) -> Unit,
    status: ServerStatus, tunnel: TunnelStatus, token: String, rootPath: String,
    storageGranted: Boolean, autoStart: Boolean,
    tunnelToken: String, customDomain: String,
    powerMode: PowerMode, onPowerModeChange: (PowerMode) -> Unit,
    gzip: Boolean, cache: Boolean, conditional: Boolean,
    wakeLock: Boolean,
    onGzipChange: (Boolean) -> Unit, onCacheChange: (Boolean) -> Unit, onConditionalChange: (Boolean) -> Unit,
    onWakeLockChange: (Boolean) -> Unit, onAutoStartChange: (Boolean) -> Unit,
    onStart: () -> Unit, onStop: () -> Unit, onBatterySettings: () -> Unit,
    onRestartTunnel: () -> Unit,
    onGrantStorage: () -> Unit, onOpenDirectory: () -> Unit,
    onSaveNamedTunnel: (String, String) -> Unit,
) {
    // These indices must stay in step with the bar items and the content branch below; any unknown
    // index falls back to home.
    val title = when (tab) { 1 -> "服务器"; 2 -> "设置"; else -> "随身服务器" }
    Scaffold(
        topBar = { TopAppBar(title = { Text(title) }, colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)) },
        bottomBar = {
            NavigationBar {
                // Only the exact index selects an item, so a tab outside 0..2 shows the home title
                // and content with no item highlighted.
                NavigationBarItem(selected = tab == 0, onClick = { onTabChange(0) }, icon = { Text("⌂") }, label = { Text("首页") })
                NavigationBarItem(selected = tab == 1, onClick = { onTabChange(1) }, icon = { Text("▶") }, label = { Text("服务器") })
                NavigationBarItem(selected = tab == 2, onClick = { onTabChange(2) }, icon = { Text("⚙") }, label = { Text("设置") })
            }
        }
    ) { padding ->
        Box(Modifier.padding(padding)) {
            // Each branch receives only its own screen's state; token goes to HomeScreen alone.
            when (tab) {
                // ServerScreen takes these positionally, and gzip, cache, conditional and wakeLock
                // are adjacent Booleans with matching callbacks, so a swap still compiles and
                // silently crosses the switches.
                1 -> ServerScreen(status, tunnel, rootPath, storageGranted, tunnelToken, customDomain, powerMode, onPowerModeChange, gzip, cache, conditional, wakeLock, onGzipChange, onCacheChange, onConditionalChange, onWakeLockChange, onOpenDirectory, onGrantStorage, onRestartTunnel, onSaveNamedTunnel)
                2 -> SettingsScreen(autoStart, onAutoStartChange, onBatterySettings)
                else -> HomeScreen(status, tunnel, token, onStart, onStop)
            }
        }
    }
}
