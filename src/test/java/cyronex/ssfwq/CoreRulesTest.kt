/*
 * Checks the rules the app's core objects keep, run under Robolectric with an AppDriver for
 * context and storage access: how the access token is minted and rotated, how power modes drive
 * the feature switches until one is set by hand, how config text becomes a LocalServerConfig, how
 * backup restore treats archives whose entries or names leave their folder, how ProtectionStore
 * persists paths next to its defaults, and where the workspace is created and seeded. Each test
 * reads or writes shared preferences, files under the app's directories or the workspace folder
 * directly to check the results.
 */
package cyronex.ssfwq

import cyronex.ssfwq.core.BackupManager
import cyronex.ssfwq.core.LocalServerConfig
import cyronex.ssfwq.core.PowerMode
import cyronex.ssfwq.core.ProtectionStore
import cyronex.ssfwq.core.ServerConfig
import cyronex.ssfwq.core.StorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The rules that the jobs rest on: settings, token, power modes, config file, backups, protection. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    /**
     * JUnit builds a fresh instance for each test, so every test gets its own driver and app.
     */
    private val driver = AppDriver()
    private val app = driver.app

    @Test
    fun tokenIsMintedWhenMissingKeptForSevenDaysThenRotated() {
        // No token is stored yet, so the first call mints one; the second call returning the same
        // value shows the token is kept, not regenerated.
        val first = ServerConfig.getToken()
        assertEquals(32, first.length)
        assertEquals(first, ServerConfig.getToken())
        val prefs = app.getSharedPreferences("pocket_server", 0)
        // Six days back (6 × 86,400,000 ms) is inside the seven-day window, so the token stays;
        // eight days back, just below, crosses it and a new token comes out.
        prefs.edit().putLong("access_token_issued_at", System.currentTimeMillis() - 6L * 86_400_000).commit()
        assertEquals(first, ServerConfig.getToken())
        prefs.edit().putLong("access_token_issued_at", System.currentTimeMillis() - 8L * 86_400_000).commit()
        assertNotEquals(first, ServerConfig.getToken())
    }

    @Test
    fun switchesFollowTheModeUntilSetAndModeDefaultsPinThem() {
        // An unknown key falls back to STANDARD instead of failing.
        assertEquals(PowerMode.STANDARD, PowerMode.fromKey("unknown"))
        assertEquals(PowerMode.SAVER, PowerMode.fromKey("saver"))
        // Switches not set by hand follow the mode, so PERFORMANCE alone yields the 3600-second
        // cache and the wake lock.
        ServerConfig.powerMode = PowerMode.PERFORMANCE
        assertEquals(3600, ServerConfig.cacheSeconds)
        assertTrue(ServerConfig.wakeLockEnabled)
        // Gzip set by hand stays off when the mode later changes to STANDARD.
        ServerConfig.gzipEnabled = false
        ServerConfig.powerMode = PowerMode.STANDARD
        assertFalse(ServerConfig.gzipEnabled)
        // applyModeDefaults pins PERFORMANCE's values, so after switching to SAVER gzip,
        // conditional requests, the wake lock and the 3600-second cache all remain.
        ServerConfig.applyModeDefaults(PowerMode.PERFORMANCE)
        ServerConfig.powerMode = PowerMode.SAVER
        assertTrue(ServerConfig.gzipEnabled && ServerConfig.conditionalEnabled && ServerConfig.wakeLockEnabled)
        assertEquals(3600, ServerConfig.cacheSeconds)
    }

    @Test
    fun configFileKeepsInRangeIntegersOnly() {
        // Trace: 自检间隔秒=0 is out of range and rejected, leaving 10; abc is no integer, leaving
        // 2048; 会话有效天数=7 is kept and the later 9999 is rejected, so 7 survives; the # line is
        // skipped and spaces around = are tolerated, giving 8.
        val parsed = LocalServerConfig.parse("自检间隔秒=0\n普通上传上限MB=abc\n会话有效天数=7\n会话有效天数=9999\n# 传输缓冲KB=8\n传输缓冲KB = 8\n")
        assertEquals(LocalServerConfig(10, 2048, 7, 8), parsed)
        // Rendering the defaults and parsing the text back must give the same object.
        assertEquals(LocalServerConfig(), LocalServerConfig.parse(LocalServerConfig().render()))
        // 2048 × 1024 × 1024 = 2,147,483,648, one past Int's maximum, hence the Long arithmetic.
        assertEquals(2048L * 1024 * 1024, parsed.maxUploadBytes)
    }

    @Test
    fun restoreRefusesAnArchiveWithAnEntryOutsideTheRoot() {
        // Storage access is allowed so that ensureWorkspace returns a root.
        driver.setStorageAccess(android.app.AppOpsManager.MODE_ALLOWED)
        val root = StorageManager.ensureWorkspace(app)!!
        File(root, "keep.txt").writeText("kept")
        val manager = BackupManager(app)
        // The crafted archive is placed next to a real backup, in the folder restore reads names
        // from.
        val backupDir = manager.create()!!.parentFile!!
        ZipOutputStream(File(backupDir, "evil.zip").outputStream()).use {
            // Extracting ../escape.txt would write beside the root, so the whole restore must
            // fail, keep.txt must keep its text and nothing may appear outside.
            it.putNextEntry(ZipEntry("../escape.txt"))
            it.write(1)
            it.closeEntry()
        }
        assertFalse(manager.restore("evil.zip"))
        assertEquals("kept", File(root, "keep.txt").readText())
        assertFalse(File(root.parentFile, "escape.txt").exists())
        // A backup name that itself climbs out is refused, and deleting a missing backup reports
        // false.
        assertFalse(manager.restore("../evil.zip"))
        assertFalse(manager.delete("nothing.zip"))
    }

    @Test
    fun protectionListPersistsWithItsDefaults() {
        val file = File(app.filesDir, "protected.txt")
        val store = ProtectionStore(file, listOf("服务器配置.txt"))
        // set returns true only when the list changes: a repeat, a name with a newline or a blank
        // name returns false.
        assertTrue(store.set("a/b.txt", true))
        assertFalse(store.set("a/b.txt", true))
        assertFalse(store.set("bad\nname", true))
        assertFalse(store.set(" ", true))
        // A second store over the same file lists the default first and then the added path, so
        // additions persist.
        assertEquals(listOf("服务器配置.txt", "a/b.txt"), ProtectionStore(file, listOf("服务器配置.txt")).list())

        // After a hand-written file and reload, its entry comes first and the missing default is
        // appended after it.
        file.writeText("other.txt")
        store.reload()
        assertEquals(listOf("other.txt", "服务器配置.txt"), store.list())
        // Turning the default off is stored, so a store built without defaults no longer protects
        // it.
        assertTrue(store.set("服务器配置.txt", false))
        assertFalse(ProtectionStore(file).isProtected("服务器配置.txt"))
    }

    @Test
    fun workspaceLivesInDownloadWithItsFolders() {
        driver.setStorageAccess(android.app.AppOpsManager.MODE_ALLOWED)
        val root = StorageManager.ensureWorkspace(app)!!
        // The workspace sits under Download, holds the default home page and its folders, and
        // siteRoot points at 主页面.
        assertTrue(root.path.endsWith("/Download/随身服务器"))
        assertEquals(StorageManager.DEFAULT_HOME, File(root, "主页面/index.html").readText())
        assertTrue(File(root, "控制台").isDirectory && File(root, "技术档案").isDirectory)
        assertEquals(File(root, "主页面"), StorageManager.siteRoot(app))
    }
}
