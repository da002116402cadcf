package cyronex.ssfwq

import android.app.AppOpsManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import cyronex.ssfwq.core.ServerConfig
import cyronex.ssfwq.core.ServerState
import cyronex.ssfwq.service.ServerService
import cyronex.ssfwq.tunnel.TunnelState
import cyronex.ssfwq.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

fun freePort(): Int = java.net.ServerSocket(0).use { it.localPort }

/**
 * Plays Android's part for the app under Robolectric, for the tests and for [AppHost]: launches
 * MainActivity, delivers the service starts and stops that the app asks for, grants all-files
 * access when the app opens that screen, puts stubs/cloudflared where the tunnel looks for its
 * program, and reads and taps the Compose screens through their semantics.
 */
class AppDriver(port: Int? = null) {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var activity: ActivityController<MainActivity>
    var service: ServiceController<ServerService>? = null
    val startedActivities = mutableListOf<Intent>()
    private var startId = 0

    init {
        // Singletons outlive one test's application: start each from a clean state.
        ServerConfig::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(ServerConfig, null)
        ServerState.stopped()
        TunnelState.reset()
        // The device's shared storage, where Download lies.
        val storage = RuntimeEnvironment.getTempDirectory().create("storage")
        ShadowEnvironment.setExternalStorageDirectory(storage)
        ShadowEnvironment.setExternalStoragePublicDirectory(storage)
        ShadowEnvironment.addExternalDir(storage.toString())
        setStorageAccess(AppOpsManager.MODE_ERRORED)
        ServerConfig.init(app)
        port?.let { ServerConfig.port = it }
        val libDir = File(app.filesDir.parentFile, "lib").apply { mkdirs() }
        File("stubs/cloudflared").copyTo(File(libDir, "libcloudflared.so"), true).setExecutable(true)
        app.applicationInfo.nativeLibraryDir = libDir.path
    }

    fun launch(): AppDriver {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        return this
    }

    /** All-files access, off on a new device; [AppOpsManager.MODE_ALLOWED] grants it. */
    fun setStorageAccess(mode: Int) {
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)
    }

    /** Runs the main looper and the host's work for about [ms] milliseconds of real time. */
    fun settle(ms: Long = 300) {
        val until = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            hostWork()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < until)
    }

    /** Waits until [done] holds, settling meanwhile; fails after [seconds]. */
    fun await(seconds: Int = 20, what: String = "condition", done: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what; screen: ${texts()}" }
            settle(100)
        }
    }

    private fun hostWork() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            startedActivities += intent
            if (intent.action == Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION) {
                // The user allows access in the system screen and comes back to the app.
                setStorageAccess(AppOpsManager.MODE_ALLOWED)
                activity.pause().resume()
            }
        }
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            if (intent.component?.className != ServerService::class.java.name) continue
            val controller = service ?: Robolectric.buildService(ServerService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (shadowApp.nextStoppedService != null) destroyService()
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) destroyService() }
    }

    private fun destroyService() {
        service?.destroy()
        service = null
    }

    private fun roots(): List<ViewRootForTest> {
        val global = WindowManagerGlobal.getInstance()
        return global.viewRootNames.mapNotNull { findRoot(global.getRootView(it)) }
    }

    private fun findRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findRoot(view.getChildAt(it)) }
        else -> null
    }

    /** Every node on screen, the topmost window (a dialog) first. */
    private fun nodes(): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }
        return roots().reversed().flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /** Taps the node that shows [text], or the first control after it (a switch beside its title). */
    fun click(text: String) {
        val all = nodes()
        val shown = all.indexOfFirst { text in it.texts() }
        val node = all.drop(maxOf(shown, 0)).firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?.takeIf { shown >= 0 } ?: error("nothing to tap shows '$text'; screen: ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    fun type(label: String, value: String) {
        val node = nodes().firstOrNull { label in it.texts() && it.config.getOrNull(SemanticsActions.SetText) != null }
            ?: error("no text field labelled '$label'; screen: ${texts()}")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    fun back() {
        activity.get().onBackPressedDispatcher.onBackPressed()
        settle()
    }

    fun notification(): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(ServerService.NOTIFICATION_ID)

    fun notificationText(): String? = notification()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    fun notify(action: String) {
        val found = notification()?.actions?.firstOrNull { it.title.toString() == action }
            ?: error("the notification has no action '$action'")
        found.actionIntent.send()
        settle()
    }

    fun boot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        settle()
    }

    /** Draws the activity and, over it, the topmost window (a dialog) where one is open. */
    fun shot(file: File) {
        val view = activity.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        val global = WindowManagerGlobal.getInstance()
        val top = global.viewRootNames.lastOrNull()?.let { global.getRootView(it) }
        if (top != null && top !== view) {
            canvas.translate((view.width - top.width) / 2f, (view.height - top.height) / 2f)
            top.draw(canvas)
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Stops what the app left running. */
    fun close() {
        if (service != null) {
            ServerService.stop(app)
            settle()
        }
        activity.pause().stop().destroy()
        // Compose's main dispatcher outlives the test: leave none of its work queued.
        settle()
    }
}
