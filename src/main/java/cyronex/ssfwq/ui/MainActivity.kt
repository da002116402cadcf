/*
 * Runs the app's single Compose screen and connects it to server configuration, server and tunnel
 * status, storage access and the background service. On creation it initializes ServerConfig, then
 * collects the server and tunnel status flows and keeps each settings switch as remembered state
 * seeded from ServerConfig. Each switch callback writes both the local state and ServerConfig, so
 * the switches match what is stored; changes made while the server is running only raise a toast,
 * because they apply after a restart. Until the intro flag is stored, AuthorIntroScreen replaces
 * everything; after that, AppScaffold picks a tab screen by index and passes status and callbacks
 * down.
 */
package cyronex.ssfwq.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import cyronex.ssfwq.core.PowerMode
import cyronex.ssfwq.core.ServerConfig
import cyronex.ssfwq.core.ServerPhase
import cyronex.ssfwq.core.ServerState
import cyronex.ssfwq.core.StorageManager
import cyronex.ssfwq.service.ServerService
import cyronex.ssfwq.tunnel.TunnelState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cyronex.ssfwq.core.ServerStatus
import cyronex.ssfwq.tunnel.TunnelStatus

/**
 * Declares no fields of its own; all UI state lives inside the composition that is built in
 * onCreate.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContent, because every remembered default below reads ServerConfig
        // properties.
        ServerConfig.init(this)

        setContent {
            PocketServerTheme {
                // Lifecycle-aware collection stops while the activity is below STARTED, and
                // recomposes this block whenever a new ServerStatus is emitted.
                val status by ServerState.status.collectAsStateWithLifecycle()
                val tunnelStatus by TunnelState.status.collectAsStateWithLifecycle()
                // The application context is what the lambdas below capture, so they hold no
                // reference to this activity instance.
                val context = applicationContext

                // Prefers the directory returned by ensureWorkspace and falls back to publicRoot's
                // path when that returns null; the same expression is recomputed after a storage
                // permission result and on every resume.
                val workspace = remember {
                    mutableStateOf(
                        StorageManager.ensureWorkspace(context)?.absolutePath
                            ?: StorageManager.publicRoot().absolutePath
                    )
                }
                val hasPublicAccess = remember {
                    mutableStateOf(StorageManager.hasPublicAccess(context))
                }
                // Keyed on status.token: a non-empty token from the live status wins, and an empty
                // one falls back to the stored token, which is recomputed only when status.token
                // changes.
                val token = remember(status.token) {
                    if (status.token.isNotEmpty()) status.token else ServerConfig.getToken()
                }
                // These use remember, not rememberSaveable, so they are read again from
                // ServerConfig whenever the activity and its composition are recreated.
                val autoStart = remember { mutableStateOf(ServerConfig.autoStartOnBoot) }
                val powerMode = remember { mutableStateOf(ServerConfig.powerMode) }
                val gzip = remember { mutableStateOf(ServerConfig.gzipEnabled) }
                // The cache switch is derived from a number: cacheSeconds 3600 shows as on and 0
                // as off, and turning the switch on always stores 3600.
                val cache = remember { mutableStateOf(ServerConfig.cacheSeconds > 0) }
                val conditional = remember { mutableStateOf(ServerConfig.conditionalEnabled) }
                val holdWakeLock = remember { mutableStateOf(ServerConfig.wakeLockEnabled) }
                // Recreated on each recomposition, so it sees the current phase; when the server
                // is not RUNNING, saving is silent.
                val onSettingSaved = {
                    if (status.phase == ServerPhase.RUNNING) {
                        Toast.makeText(context, "已保存，重启服务器后生效", Toast.LENGTH_SHORT).show()
                    }
                }

                // Tab index 0 is home, 1 is server and 2 is settings; rememberSaveable keeps it
                // and the intro flag across recreation.
                val page = rememberSaveable { mutableStateOf(0) }
                val pendingIntroPage = rememberSaveable { mutableStateOf(!ServerConfig.authorIntroShown) }

                // The result is ignored; only the request itself matters here.
                val notificationLauncher = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.RequestPermission(),
                ) { }
                // The granted flag is ignored, and access and workspace are queried again, so the
                // state reflects what the system now reports.
                val storageLauncher = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.RequestPermission(),
                ) { _ ->
                    hasPublicAccess.value = StorageManager.hasPublicAccess(context)
                    workspace.value = StorageManager.ensureWorkspace(context)?.absolutePath
                        ?: StorageManager.publicRoot().absolutePath
                }

                // On Android 11 and later all-files access is granted in a settings screen, not
                // through a runtime dialog, so that screen is opened and the ON_RESUME observer
                // picks up the result; older versions ask for WRITE_EXTERNAL_STORAGE through
                // storageLauncher.
                fun requestStorageAccess() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val intent = Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:$packageName"),
                        )
                        // If the app-specific screen cannot be opened, the general all-files list
                        // is tried; if that fails too, the failure is swallowed and nothing is
                        // shown.
                        runCatching { startActivity(intent) }.onFailure {
                            runCatching {
                                startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                            }
                        }
                    } else {
                        storageLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                }

                val lifecycleOwner = LocalLifecycleOwner.current
                // Keyed on lifecycleOwner so the observer is re-registered if the owner changes,
                // and removed in onDispose so none is left attached after the composition leaves.
                DisposableEffect(lifecycleOwner) {
                    val observer = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME) {
                            hasPublicAccess.value = StorageManager.hasPublicAccess(context)
                            workspace.value = StorageManager.ensureWorkspace(context)?.absolutePath
                                ?: StorageManager.publicRoot().absolutePath
                        }
                    }
                    lifecycleOwner.lifecycle.addObserver(observer)
                    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
                }

                // Runs when this composition first enters, so the notification request is made
                // again after each activity recreation on API 33 and later.
                LaunchedEffect(Unit) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }

                // onContinue stores the flag before hiding the intro, so it does not come back on
                // the next launch.
                if (pendingIntroPage.value) {
                    AuthorIntroScreen(
                        onContinue = {
                            ServerConfig.authorIntroShown = true
                            pendingIntroPage.value = false
                        },
                    )
                } else {
                    // Enabled only away from the home tab: back from tab 1 or 2 goes to tab 0, and
                    // on tab 0 back uses the activity's default handling.
                    BackHandler(enabled = page.value != 0) { page.value = 0 }
                    // tunnelToken and customDomain are read straight from ServerConfig at each
                    // recomposition, not held in state, so new values show once something else
                    // recomposes.
                    AppScaffold(
                        tab = page.value,
                        onTabChange = { page.value = it },
                        status = status,
                        tunnel = tunnelStatus,
                        token = token,
                        rootPath = workspace.value,
                        storageGranted = hasPublicAccess.value,
                        autoStart = autoStart.value,
                        tunnelToken = ServerConfig.tunnelToken,
                        customDomain = ServerConfig.customDomain,
                        powerMode = powerMode.value,
                        onPowerModeChange = { mode ->
                            powerMode.value = mode
                            ServerConfig.applyModeDefaults(mode)
                            gzip.value = mode.gzip
                            cache.value = mode.staticCacheSeconds > 0
                            conditional.value = mode.conditional
                            holdWakeLock.value = mode.holdWakeLock
                            if (status.phase == ServerPhase.RUNNING) {
                                // Reached after applyModeDefaults has written the mode's presets
                                // and the four switches were synced from the same mode fields; for
                                // example, a mode with staticCacheSeconds 0 turns the cache switch
                                // off.
                                Toast.makeText(
                                    context,
                                    "已切换为${mode.label}模式，重启服务器后生效",
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                        },
                        gzip = gzip.value,
                        cache = cache.value,
                        conditional = conditional.value,
                        wakeLock = holdWakeLock.value,
                        onGzipChange = { gzip.value = it; ServerConfig.gzipEnabled = it; onSettingSaved() },
                        onCacheChange = {
                            cache.value = it
                            ServerConfig.cacheSeconds = if (it) 3600 else 0
                            onSettingSaved()
                        },
                        onConditionalChange = { conditional.value = it; ServerConfig.conditionalEnabled = it; onSettingSaved() },
                        onWakeLockChange = { holdWakeLock.value = it; ServerConfig.wakeLockEnabled = it; onSettingSaved() },
                        onAutoStartChange = { autoStart.value = it; ServerConfig.autoStartOnBoot = it },
                        onStart = {
                            if (!StorageManager.hasPublicAccess(context)) {
                                // Without storage access, pressing start only requests access and
                                // does not start; the user presses start again after granting.
                                requestStorageAccess()
                            } else {
                                ServerService.start(context)
                            }
                        },
                        onStop = { ServerService.stop(context) },
                        onBatterySettings = { openBatterySettings() },
                        onRestartTunnel = { ServerService.restartTunnel(context) },
                        onGrantStorage = { requestStorageAccess() },
                        onOpenDirectory = {
                            val dir = File(workspace.value)
                            if (!StorageManager.openDirectory(context, dir)) {
                                // openDirectory returning false means no app could open the
                                // folder, so the absolute path is shown for a longer time instead.
                                Toast.makeText(
                                    context,
                                    "请在文件管理器中打开 ${dir.absolutePath}",
                                    Toast.LENGTH_LONG,
                                ).show()
                            }
                        },
                        onSaveNamedTunnel = { tokenValue, domain ->
                            ServerConfig.tunnelToken = tokenValue
                            ServerConfig.customDomain = domain
                            if (status.phase == ServerPhase.RUNNING) {
                                // Only the tunnel is restarted, and only while the server runs;
                                // unlike the other settings, no toast follows the save.
                                ServerService.restartTunnel(context)
                            }
                        },
                    )
                }
            }
        }
    }

    /**
     * Asks for this package to be exempt from battery optimization, falls back to the general list
     * of optimization settings, and ignores a failure of both.
     */
    private fun openBatterySettings() {
        val intent = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:$packageName"),
        )
        runCatching { startActivity(intent) }.onFailure {
            runCatching {
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            }
        }
    }
}

/**
 * 主界面骨架：顶栏标题 + 底部三个标签页（0 首页，1 服务器，2 设置），其余索引按首页处理。
 */
@OptIn(ExperimentalMaterial3Api::class)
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
    // Any index other than 1 or 2 gets the home title, matching the else branch below; for
    // example, index 5 shows the home title and HomeScreen.
    val title = when (tab) { 1 -> "服务器"; 2 -> "设置"; else -> "随身服务器" }
    Scaffold(
        topBar = { TopAppBar(title = { Text(title) }, colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)) },
        bottomBar = {
            NavigationBar {
                // Each selected flag compares the exact index, so an index outside 0 to 2 shows
                // HomeScreen with no item highlighted.
                NavigationBarItem(selected = tab == 0, onClick = { onTabChange(0) }, icon = { Text("⌂") }, label = { Text("首页") })
                NavigationBarItem(selected = tab == 1, onClick = { onTabChange(1) }, icon = { Text("▶") }, label = { Text("服务器") })
                NavigationBarItem(selected = tab == 2, onClick = { onTabChange(2) }, icon = { Text("⚙") }, label = { Text("设置") })
            }
        }
    ) { padding ->
        Box(Modifier.padding(padding)) {
            when (tab) {
                // Arguments are passed by position, so their order must match ServerScreen's
                // parameter list; swapping two Boolean callbacks would still compile but connect
                // the wrong switches.
                1 -> ServerScreen(status, tunnel, rootPath, storageGranted, tunnelToken, customDomain, powerMode, onPowerModeChange, gzip, cache, conditional, wakeLock, onGzipChange, onCacheChange, onConditionalChange, onWakeLockChange, onOpenDirectory, onGrantStorage, onRestartTunnel, onSaveNamedTunnel)
                2 -> SettingsScreen(autoStart, onAutoStartChange, onBatterySettings)
                else -> HomeScreen(status, tunnel, token, onStart, onStop)
            }
        }
    }
}
