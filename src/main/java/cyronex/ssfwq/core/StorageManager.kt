/*
 * Keeps the folder a local web server serves from inside public Download storage and confines file
 * access to it. ensureRoot tries several candidate paths, then falls back to MediaStore, and
 * records why creation failed in lastCreateError. root, ensureWorkspace, resolve and list all
 * build on ensureRoot, so each call can create directories and change that shared error.
 * resolveInside and listIn check every relative path against the canonical root before touching
 * files.
 */
package cyronex.ssfwq.core

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import kotlinx.serialization.Serializable
import java.io.File

object StorageManager {

    /**
     * The leading slash lets the same constant be appended to DIRECTORY_DOWNLOADS to form the
     * MediaStore relative path below.
     */
    private const val PUBLIC_DIR_NAME = "/随身服务器"

    /** 网站根目录 —— 用户能在 /Download 下看到/改动 */
    fun publicRoot(): File = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), PUBLIC_DIR_NAME)


    const val CONSOLE_DIR_NAME = "控制台"
    const val DOCS_DIR_NAME = "技术档案"
    const val PROTECT_LIST_NAME = ""

    /** 保护列表文件路径 */
    fun protectFile(root: File): File = File(root, PROTECT_LIST_NAME)

    /** 网站内容目录 */
    fun siteRoot(context: Context): File = File(root(context), SITE_DIR_NAME)
    const val SITE_DIR_NAME = "主页面"

    /** 是否拥有广泛的文件存储权限 */
    fun hasPublicAccess(context: Context): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager()
    else ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    /** 创建根目录；返回根目录，失败返回 null */
    fun ensureRoot(context: Context): File? {
        // Holds only the message of the latest thrown failure; a plain false from mkdirs leaves it
        // unchanged.
        var publicErr: String? = null
        // linkedSetOf keeps this try order and drops Files with equal paths, so a location reached
        // two ways is tried once.
        val candidates = linkedSetOf(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), PUBLIC_DIR_NAME), File(Environment.getExternalStorageDirectory(), PUBLIC_DIR_NAME), File("/storage/emulated/0/Download/随身服务器"))
        for (c in candidates) {
            if (c.isDirectory) {
                lastCreateError = null
                return c
            }
            val r = runCatching { c.mkdirs() }
            if (r.exceptionOrNull() != null) publicErr = r.exceptionOrNull()?.message ?: r.exceptionOrNull()?.javaClass?.simpleName

            // Accepts the folder even when mkdirs returns false, since it may already exist by the
            // time of the call.
            if (r.getOrDefault(false) || c.isDirectory) {
                lastCreateError = null
                return c
            }
        }
        // 兜底：通过 MediaStore(≥Android 10) 在 Download 下建一个占位再删除，强制产生目录
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                val values = ContentValues().apply { put(MediaStore.Downloads.DISPLAY_NAME, ".keep"); put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream"); put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}$PUBLIC_DIR_NAME") }

                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)

                if (uri != null) resolver.delete(uri, null, null)
            }.onFailure { publicErr = it.message ?: it.javaClass.simpleName }
            // Rechecks the candidates in the same order, because the MediaStore insert creates the
            // folder only as a side effect and callers need a File path.
            candidates.forEach {
                if (it.isDirectory) {
                    lastCreateError = null
                    return it
                }
            }
        }
        // Reached only when no candidate is a directory.
        lastCreateError = publicErr ?: "无法在 Download 下创建目录"

        return null
    }

    /** 真实写入错误（便于诊断为何 Download/随身服务器 创建失败）；成功后清空 */
    @Volatile
    var lastCreateError: String? = null
        private set

    /** 网站根 = Download/随身服务器（用户可见可改） */
    fun root(context: Context): File = ensureRoot(context) ?: publicRoot()

    /** 确保工作区完整 */
    fun ensureWorkspace(context: Context): File? {
        // All subfolders hang off the resolved root, so a null root stops before anything is
        // created.
        val root = ensureRoot(context) ?: return null
        val site = File(root, SITE_DIR_NAME)
        if (!site.isDirectory) site.mkdirs()
        val index = File(site, "index.html")
        // Written only when absent, so an edited home page is kept; write and mkdirs failures are
        // ignored and the root is still returned.
        if (!index.isFile) runCatching { index.writeText(DEFAULT_HOME) }
        val docs = File(root, DOCS_DIR_NAME)
        if (!docs.isDirectory) docs.mkdirs()
        val console = File(root, CONSOLE_DIR_NAME)
        if (!console.isDirectory) console.mkdirs()

        return root
    }

    // ---- 路径安全 / 文件列表，始终取当前根 ----

    /** 用系统"文件"类应用打开目录 */
    fun openDirectory(context: Context, dir: File): Boolean {
        val ext = Environment.getExternalStorageDirectory().absolutePath
        val path = dir.absolutePath
        // Only paths under primary external storage map to a document ID; others return false
        // without launching anything.
        if (!path.startsWith(ext)) return false
        // With storage at /storage/emulated/0, the folder /storage/emulated/0/Download/x becomes
        // the ID primary:Download/x.
        val docUri: Uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + path.removePrefix(ext).trimStart('/'))
        val open = Intent(Intent.ACTION_VIEW).setDataAndType(docUri, DocumentsContract.Document.MIME_TYPE_DIR).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // runCatching turns a missing handler or refused launch into false so the fallback runs.
        if (runCatching { context.startActivity(open); true }.getOrDefault(false)) return true
        // 退一步：打开系统文件 DocumentsUI Root 根 uri（交给它自己）
        val root = DocumentsContract.buildRootUri("com.android.externalstorage.documents", "primary")
        // Opens the storage root instead of dir, without the read-grant flag; false if this launch
        // also throws.
        return runCatching { context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(root.toString()), DocumentsContract.Document.MIME_TYPE_DIR).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true }.getOrDefault(false)
    }

    /** 把相对路径解析到当前根下的真实 File；越界返回 null */
    fun resolve(context: Context, relative: String): File? = resolveInside(root(context), relative)

    /**
     * listIn fills size with 0 for directories and modified with lastModified milliseconds.
     */
    @Serializable
    data class Entry(val name: String, val path: String, val directory: Boolean, val size: Long, val modified: Long)
    /**
     * Like resolve, this calls root(), so each call rechecks or recreates the root and may update
     * lastCreateError.
     */
    fun list(context: Context, relative: String): List<Entry> = listIn(root(context), relative)

    fun resolveInside(root: File, relative: String): File? {

        // Canonicalizing both sides resolves "..", "." and symlinks before the containment test.
        val rootReal = root.canonicalFile
        val target = File(rootReal, relative).canonicalFile
        // The trailing separator blocks sibling matches: with root /a/site, /a/site2/x fails while
        // /a/site/x passes; an empty relative yields the root itself.
        val prefix = rootReal.path + File.separator

        return if (target.path == rootReal.path || target.path.startsWith(prefix)) target else null
    }

    /** 针对已选定根目录的文件列表 */

    fun listIn(root: File, relative: String): List<Entry> {
        val dir = resolveInside(root, relative) ?: return emptyList()
        // A missing path or a plain file gives an empty list, the same as an empty folder.
        if (!dir.isDirectory) return emptyList()
        // Entry paths reuse the caller's string with outer slashes trimmed, not the canonical
        // path: "/docs/" gives "docs/a.txt", "" gives "a.txt".
        val relClean = relative.trim('/')

        // Directories first, then names case-insensitively; a null from listFiles also yields an
        // empty list.
        return dir.listFiles()?.sortedWith(compareByDescending<File> { it.isDirectory }.thenBy { it.name.lowercase() })?.map { Entry(name = it.name, path = if (relClean.isEmpty()) it.name else "$relClean/${it.name}", directory = it.isDirectory, size = if (it.isFile) it.length() else 0L, modified = it.lastModified()) } ?: emptyList()
    }

    /**
     * Starter index.html written by ensureWorkspace; self-contained, with dark colors chosen
     * through prefers-color-scheme.
     */
    val DEFAULT_HOME = """<!doctype html>
<html lang="zh-CN">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<title>我的随身服务器</title>
<style>
:root{--bg:#f5f6f8;--card:#fff;--text:#14161b;--muted:#6b7280;--line:#e5e7ec;--brand:#4b3fe3}
@media (prefers-color-scheme:dark){:root{--bg:#0f1115;--card:#181b21;--text:#e9eaee;--muted:#9aa1ad;--line:#272b33;--brand:#8b86ff}}
*{box-sizing:border-box}
body{margin:0;min-height:100vh;display:grid;place-items:center;background:var(--bg);color:var(--text);
font:15px/1.6 system-ui,-apple-system,"PingFang SC","Segoe UI",Roboto,sans-serif;padding:24px}
.card{width:100%;max-width:520px;background:var(--card);border:1px solid var(--line);border-radius:18px;padding:32px}
h1{margin:0 0 8px;font-size:22px}
p{color:var(--muted);margin:0;font-size:14px}
</style>
</head>
<body>
<div class="card">
<h1>我的随身服务器</h1>
<p>服务器正在运行。这里是网站首页，可以放你自己的内容。</p>
</div>
</body>
</html>"""
}
