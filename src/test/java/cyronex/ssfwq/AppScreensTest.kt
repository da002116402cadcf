/*
 * Drives the whole app through AppDriver under Robolectric: each test launches MainActivity, taps
 * labels, and checks the shared ServerState, TunnelState and ServerConfig singletons, the intents
 * and notifications the app sends, and the local HTTP server over loopback. The tunnel program is
 * the stub AppDriver installs, so tunnel phases, URLs and log lines come from that stub. Tests
 * wait on state with await rather than fixed sleeps, and tearDown closes whatever driver the test
 * created.
 */
package cyronex.ssfwq

import android.app.AlarmManager
import android.app.AppOpsManager
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import cyronex.ssfwq.core.LocalServerConfig
import cyronex.ssfwq.core.PowerMode
import cyronex.ssfwq.core.ServerConfig
import cyronex.ssfwq.core.ServerPhase
import cyronex.ssfwq.core.ServerState
import cyronex.ssfwq.core.StorageManager
import cyronex.ssfwq.service.ServerService
import cyronex.ssfwq.tunnel.TunnelPhase
import cyronex.ssfwq.tunnel.TunnelState
import cyronex.ssfwq.ui.BrowserActivity
import cyronex.ssfwq.ui.MainActivity
import cyronex.ssfwq.ui.generateQrCode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** The app's screens, service and backups, through MainActivity as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class AppScreensTest {
    /**
     * Kept in a field so tearDown closes the driver even when an assertion fails midway.
     */
    private var driver: AppDriver? = null

    @After
    fun tearDown() {
        driver?.close()
    }

    /** Launches past the intro, with all-files access already granted unless [granted] is false. */
    private fun launched(granted: Boolean = true): AppDriver {
        // Each test asks for its own free port before the server is started on it.
        val d = AppDriver(port = freePort())
        if (granted) d.setStorageAccess(AppOpsManager.MODE_ALLOWED)
        // Marks the intro as seen before launch, so the app opens straight on the home screen.
        ServerConfig.authorIntroShown = true
        driver = d
        return d.launch()
    }

    private fun AppDriver.startServer() {
        click("启动服务器")
        // Start counts as done only when the server runs and the tunnel is online; settle then
        // lets the screen catch up.
        await(what = "server and tunnel") {
            ServerState.status.value.phase == ServerPhase.RUNNING && TunnelState.status.value.phase == TunnelPhase.ONLINE
        }
        settle()
    }

    /**
     * Plain HTTP to the loopback address, on whatever port ServerConfig holds at call time.
     */
    private fun get(path: String): HttpResponse<String> = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI("http://127.0.0.1:${ServerConfig.port}$path")).build(),
        HttpResponse.BodyHandlers.ofString(),
    )

    private fun AppDriver.clipboard(): String =
        app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun introShowsOnceThenTabsWithBackToHome() {
        val d = AppDriver().launch().also { driver = it }
        assertTrue(d.texts().contains("我已知晓，继续"))
        d.click("我已知晓，继续")
        assertTrue(ServerConfig.authorIntroShown)
        assertTrue(d.texts().contains("启动服务器"))

        d.click("服务器")
        assertTrue(d.texts().contains("服务器工作模式"))
        d.back()
        assertTrue(d.texts().contains("启动服务器"))
        d.click("设置")
        assertTrue(d.texts().contains("开机自动启动"))

        // A second MainActivity built after the flag is stored must not show the intro; nodes()
        // reads every window, so both activities' texts are checked.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup()
        d.settle()
        assertFalse(d.texts().contains("我已知晓，继续"))
        again.pause().stop().destroy()
    }

    @Test
    fun startAsksForAccessThenRunsServerTunnelAndAddressCard() {
        val d = launched(granted = false)
        // Without all-files access the first tap opens the system access screen and starts no
        // service; AppDriver then grants access and resumes the activity, so the next tap starts
        // the server.
        d.click("启动服务器")
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, d.startedActivities.last().action)
        assertNull(d.service)

        d.startServer()
        val url = TunnelState.status.value.url!!
        // The address must be a quick-tunnel hostname made of lowercase letters, digits and
        // dashes.
        assertTrue(url.matches(Regex("https://[a-z0-9-]+\\.trycloudflare\\.com")))
        assertTrue(d.texts().containsAll(listOf("公网可用", "端口 ${ServerConfig.port} · 仅监听本机回环地址", url)))
        assertEquals("公网已连通：$url", d.notificationText())
        assertEquals("ok", get("/health").body())

        val token = ServerState.status.value.token
        d.click("复制链接")
        // The copied link has a slash before ?token, while the address handed to the browser below
        // has none.
        assertEquals("$url/?token=$token", d.clipboard())
        d.click("二维码")
        assertTrue(d.texts().contains("扫码访问"))
        d.click("关闭")
        d.click(url)
        val browser = d.startedActivities.last()
        assertEquals(BrowserActivity::class.java.name, browser.component?.className)
        assertEquals("$url?token=$token", browser.dataString)

        // Stopping destroys the service and returns the server and the tunnel to their idle
        // phases.
        d.click("停止服务器")
        assertNull(d.service)
        assertEquals(ServerPhase.STOPPED, ServerState.status.value.phase)
        assertEquals(TunnelPhase.DISABLED, TunnelState.status.value.phase)
        assertTrue(d.texts().contains("启动服务器"))
    }

    @Test
    fun qrCodeDecodesToTheLinkAndTheBrowserLoadsIt() {
        val link = "https://quick-1.trycloudflare.com/?token=abc"
        // Round trip: decoding the generated bitmap with ZXing must give back the exact link.
        val bitmap = generateQrCode(link)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals(link, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)

        val browser = Robolectric.buildActivity(BrowserActivity::class.java, Intent().setData(Uri.parse(link))).setup()
        // The WebView is the first child of the content view, since BrowserActivity passes it
        // straight to setContentView.
        val web = browser.get().window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(link, shadowOf(web).lastLoadedUrl)
        browser.destroy()
    }

    @Test
    fun notificationStopEndsEverythingAndStickyRestartStaysStopped() {
        val d = launched()
        d.startServer()
        // The notification's stop action must record a user stop and remove the notification.
        d.notify("停止")
        assertNull(d.service)
        assertEquals(ServerPhase.STOPPED, ServerState.status.value.phase)
        assertTrue(ServerConfig.userStopped)
        assertNull(d.notification())

        // The system recreates a sticky service with no intent: a user stop keeps it down.
        val recreated = Robolectric.buildService(ServerService::class.java).create()
        // A null intent is how the system recreates a sticky service; after a user stop it must
        // answer not sticky and stop itself.
        assertEquals(android.app.Service.START_NOT_STICKY, recreated.get().onStartCommand(null, 0, 1))
        assertTrue(shadowOf(recreated.get()).isStoppedBySelf)
        recreated.destroy()
    }

    @Test
    fun swipedAwayTaskSchedulesARestart() {
        val d = launched()
        d.startServer()
        // Swiping the task away must schedule an alarm whose pending intent carries the start
        // action.
        d.service!!.get().onTaskRemoved(null)
        val alarm = shadowOf(d.app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        assertNotNull(alarm)
        assertEquals(ServerService.ACTION_START, shadowOf(alarm!!.operation).savedIntent.action)
    }

    @Test
    fun workspaceGuardRestartsATunnelStuckInError() {
        val d = launched()
        val root = StorageManager.ensureWorkspace(d.app)!!
        // Writes the workspace config with its interval set to one second, so the guard's checks
        // fall within the test's waits.
        File(root, LocalServerConfig.FILE_NAME).writeText("自检间隔秒=1\n")
        val program = File(d.app.applicationInfo.nativeLibraryDir, "libcloudflared.so")
        // Moving the tunnel program aside makes the tunnel fail with the missing-component
        // message; moving it back must let the guard bring it online with no tap.
        program.renameTo(File(program.path + ".off"))
        d.click("启动服务器")
        d.await(what = "tunnel error") { TunnelState.status.value.phase == TunnelPhase.ERROR }
        assertEquals("当前设备架构不含内置隧道组件", TunnelState.status.value.message)
        File(program.path + ".off").renameTo(program)
        d.await(what = "guard restart") { TunnelState.status.value.phase == TunnelPhase.ONLINE }
    }

    @Test
    fun backupThenRestoreKeepsBackupsAndDeleteRemovesThem() {
        val d = launched()
        val root = StorageManager.ensureWorkspace(d.app)!!
        assertTrue(root.path.endsWith("/Download/随身服务器"))
        File(root, "note.txt").writeText("v1")

        d.click("立即备份")
        // Backup runs in the background, so its toast is the signal that it finished.
        d.await(what = "backup") { d.toast()?.startsWith("备份成功") == true }
        val backups = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "随身服务器备份")
        val zip = backups.listFiles()!!.single()
        File(root, "note.txt").writeText("v2")

        d.click("管理备份")
        d.await(what = "backup list") { d.texts().contains(zip.name) }
        // Each action is tapped twice: the first opens a confirm dialog, and since nodes() lists
        // the topmost window first, the second tap hits the dialog's button.
        d.click("恢复")
        d.click("恢复")
        d.await(what = "restore") { d.toast() == "已恢复备份，建议重启服务器" }
        assertEquals("v1", File(root, "note.txt").readText())
        assertTrue(zip.isFile)
        // Restoring keeps the chosen zip and leaves one more file in the backup folder, so two
        // remain; deleting then brings it back to one.
        assertEquals(2, backups.listFiles()!!.size)

        d.click("删除")
        d.click("删除")
        d.await(what = "delete") { d.toast() == "已删除备份" }
        assertEquals(1, backups.listFiles()!!.size)
    }

    @Test
    fun powerModeChipStoresSwitchesAndServerUsesThem() {
        val d = launched()
        d.click("服务器")
        // The performance chip sets gzip, conditional requests, wake lock and an hour of caching
        // together; a single switch can still be turned off afterwards.
        d.click("性能")
        assertEquals(PowerMode.PERFORMANCE, ServerConfig.powerMode)
        assertTrue(ServerConfig.gzipEnabled && ServerConfig.conditionalEnabled && ServerConfig.wakeLockEnabled)
        assertEquals(3600, ServerConfig.cacheSeconds)
        d.click("gzip 压缩传输")
        assertFalse(ServerConfig.gzipEnabled)

        d.click("首页")
        d.startServer()
        val info = get("/api/info?token=${ServerState.status.value.token}").body()
        // /api/info must report the manual gzip override while the mode stays performance, and the
        // wake lock must be held while running.
        assertTrue(info, info.contains("\"powerMode\":\"performance\"") && info.contains("\"gzip\":false") && info.contains("\"cacheSeconds\":3600"))
        assertTrue(ShadowPowerManager.getLatestWakeLock()!!.isHeld)
    }

    @Test
    fun storageCardGrantsAccessAndOpensTheFolder() {
        val d = launched(granted = false)
        d.click("服务器")
        assertTrue(d.texts().contains("未授予存储权限，服务器无法写入 Download/随身服务器。"))
        // The grant button opens the access screen; AppDriver grants and resumes, so the card
        // switches to the granted text and shows the workspace path.
        d.click("授予存储权限")
        assertTrue(d.texts().contains("文件保存在公共目录，可在文件管理器中直接打开。"))
        assertTrue(d.texts().contains(StorageManager.root(d.app).path))
        d.click("打开目录")
        val open = d.startedActivities.last()
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertTrue(open.dataString!!.endsWith("Download%2F%E9%9A%8F%E8%BA%AB%E6%9C%8D%E5%8A%A1%E5%99%A8"))
    }

    @Test
    fun fixedDomainIsSavedAndRestartsTheRunningTunnel() {
        val d = launched()
        d.startServer()
        d.click("服务器")
        d.click("展开")
        // Inputs carry spaces, a scheme and a trailing slash; saving must store the token trimmed
        // and the domain as a bare hostname.
        d.type("隧道令牌（TUNNEL_TOKEN）", "  not-a-token ")
        d.type("自定义域名", " https://app.example.com/ ")
        d.click("保存")
        assertEquals("已保存，隧道将重新连接", d.toast())
        assertEquals("not-a-token", ServerConfig.tunnelToken)
        assertEquals("app.example.com", ServerConfig.customDomain)
        // The malformed token is still saved; the restarted tunnel then fails with the format
        // message.
        d.await(what = "token refused") { TunnelState.status.value.phase == TunnelPhase.ERROR }
        assertEquals("隧道令牌格式不正确，请从 Cloudflare 后台复制完整令牌", TunnelState.status.value.message)

        d.click("展开")
        d.type("隧道令牌（TUNNEL_TOKEN）", TunnelTest.GOOD_TOKEN)
        d.click("保存")
        // With a well-formed token the tunnel comes up as a named tunnel at https plus the custom
        // domain.
        d.await(what = "named tunnel") { TunnelState.status.value.url == "https://app.example.com" }
        assertEquals(TunnelPhase.ONLINE, TunnelState.status.value.phase)
    }

    @Test
    fun runtimeInfoAndTunnelLogCopyAndReconnect() {
        val d = launched()
        d.startServer()
        d.click("服务器")
        val url = TunnelState.status.value.url!!
        assertTrue(d.texts().containsAll(listOf("监听端口", ServerConfig.port.toString(), "公网域名", url)))
        d.click("展开")
        d.click("展开")
        // After both expands the screen must show the stub's connection line from the tunnel log.
        assertTrue(d.texts().any { it.contains("Registered tunnel connection") })
        d.click("复制")
        assertEquals("隧道日志已复制", d.toast())
        assertTrue(d.clipboard().contains(url))

        TunnelState.appendLog("marker")
        d.click("重新连接")
        // A marker appended before reconnecting must be gone once the tunnel is online again, so
        // reconnecting starts a fresh log.
        d.await(what = "reconnect") { TunnelState.status.value.phase == TunnelPhase.ONLINE && "marker" !in TunnelState.status.value.log }
    }

    @Test
    fun reconnectWhileTheServerStartsRunsOneServer() {
        val d = launched()
        ServerService.start(d.app)
        // Reconnect is sent right after start, while the server may still be starting.
        ServerService.restartTunnel(d.app)
        d.await(what = "server and tunnel") {
            ServerState.status.value.phase == ServerPhase.RUNNING && TunnelState.status.value.phase == TunnelPhase.ONLINE
        }
        d.settle(1000)
        assertEquals(ServerPhase.RUNNING, ServerState.status.value.phase)
        d.click("停止服务器")
        // After stop nothing answers on the port, so no second server was left listening.
        assertTrue(runCatching { get("/health") }.isFailure)
    }

    @Test
    fun settingsBatteryAutoStartOnBootAndAuthorEmail() {
        val d = launched()
        d.click("设置")
        d.click("打开电池优化设置")
        // The battery button must open the system's request to ignore battery optimizations.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, d.startedActivities.last().action)
        d.click("复制作者邮箱")
        assertEquals("author@mail.example", d.clipboard())

        // With boot-start off a boot broadcast starts no service; once the switch is on, the same
        // broadcast starts the server.
        d.boot()
        assertNull(d.service)
        d.click("开机自动启动")
        assertTrue(ServerConfig.autoStartOnBoot)
        d.boot()
        assertNotNull(d.service)
        d.await(what = "server") { ServerState.status.value.phase == ServerPhase.RUNNING }
    }
}
