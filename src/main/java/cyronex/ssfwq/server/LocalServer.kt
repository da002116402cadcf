/*
 * Runs an embedded Ktor CIO HTTP server over a root directory, serving a public site, a
 * token-gated console, raw file downloads and a JSON API that lists, uploads, renames, deletes and
 * marks files under that root. start() first runs selfHeal() to recreate missing config,
 * protection list, site, console and docs files, then launches the engine and a daemon watchdog
 * thread that repeats selfHeal() until stop(). Every file-serving route resolves its path through
 * normalizeSitePath() and then the routing-local inside() check, and answers through
 * respondFileSmart(). The ProtectionStore is the shared state: the listing, delete and rename
 * routes read it, and rename and /api/protect write it. Authentication is checked per request by
 * tokenMatches(), which accepts the token from a query parameter, a header, a Bearer value or the
 * session cookie that issueSessionCookie() sets.
 */
package cyronex.ssfwq.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.defaultForFile
import io.ktor.http.withCharset
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.LocalFileContent
import io.ktor.server.plugins.compression.Compression
import io.ktor.server.plugins.compression.gzip
import io.ktor.server.plugins.compression.minimumSize
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.partialcontent.PartialContent
import io.ktor.server.request.path
import io.ktor.server.request.receiveMultipart
import io.ktor.server.request.receiveText
import io.ktor.server.request.uri
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.options
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import cyronex.ssfwq.core.LocalServerConfig
import cyronex.ssfwq.core.PowerMode
import cyronex.ssfwq.core.ProtectionStore
import cyronex.ssfwq.core.StorageManager
import cyronex.ssfwq.core.TechDocs
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * 内置 HTTP 服务：托管网站文件、控制台页面，并提供根目录文件的读写接口。
 */
class LocalServer(
    internal val rootDir: File,
    private val port: Int,
    internal val token: String,
    internal val lanAddressProvider: () -> String? = { null },
    internal val publicUrlProvider: () -> String? = { null },
    /** 控制台网页；为空时退回最简页。 */
    internal val webHtml: String = "",
    internal val siteDir: File = File(rootDir, StorageManager.SITE_DIR_NAME),
    internal val consoleDir: File = File(rootDir, StorageManager.CONSOLE_DIR_NAME),
    private val docsDir: File = File(rootDir, StorageManager.DOCS_DIR_NAME),
    internal val powerMode: PowerMode = PowerMode.STANDARD,
    internal val gzip: Boolean = powerMode.gzip,
    internal val conditional: Boolean = powerMode.conditional,
    internal val cacheSeconds: Int = powerMode.staticCacheSeconds,
    internal val requireToken: Boolean = true,
    internal val protection: ProtectionStore = ProtectionStore(
        File(rootDir.absoluteFile.parentFile ?: rootDir, ".protected-paths"),
        defaultProtectedPaths(),
    ),
) {
    // Non-null exactly while the server is started; start() and stop() use it as the running
    // guard, so a second start() is a no-op and stop() can be repeated.
    private var engine: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>? = null
    // Makes ensureSite() inspect an existing site index for the legacy home page only once per
    // instance, not on every watchdog pass.
    @Volatile private var legacySiteChecked = false
    // Loop condition of the watchdog thread; it is volatile because stop() clears it from a
    // different thread than the one that reads it.
    @Volatile private var running = false
    // The watchdog thread handle, so that stop() can interrupt a sleeping watchdog instead of
    // waiting out a full interval.
    private var watchdog: Thread? = null

    // Read once when the instance is built; the watchdog interval, copy buffer size, upload limit
    // and cookie lifetime below all come from this object.
    internal val tuning = LocalServerConfig.loadOrCreate(rootDir)

    /** 登录失败计数，按客户端地址区分。 */
    internal val loginAttempts = ConcurrentHashMap<String, Attempt>()

    /** 登录失败计数与锁定截止时刻（epoch 毫秒）。 */
    internal class Attempt {
        // Consecutive failed logins counted for one client address.
        var failures = 0
        // Zero means no block is in force; otherwise it holds the epoch-millisecond time before
        // which that address is refused.
        var blockedUntil = 0L
    }

    /** 启动服务；已启动则忽略。 */
    fun start() {
        // Uses engine as the guard, so calling start() while the server is already running returns
        // without a second bind.
        if (engine != null) return
        // Runs once synchronously before the port opens, so the first request already finds the
        // site and console index pages on disk.
        selfHeal()
        // The block is a lambda receiver on Application, so module() installs the plugins and
        // routes into this engine only.
        val server = embeddedServer(CIO, port = port, host = HOST) { module() }
        // wait = false returns immediately instead of blocking the caller's thread until shutdown.
        server.start(wait = false)
        engine = server
        // Started after the engine is assigned; startWatchdog() has its own null check, so
        // repeated calls do not create a second thread.
        startWatchdog()
    }

    /** 补齐缺失的配置、保护列表与默认页面。 */
    internal fun selfHeal() {
        // Runs first so entries from the legacy list are already in the store when the later steps
        // mark default pages protected.
        migrateLegacyProtectionList()
        LocalServerConfig.ensureFile(rootDir)
        protection.ensureFile()
        ensureSite()
    }

    /** 把旧版保护列表并入 [protection]，随后删除旧文件。 */
    private fun migrateLegacyProtectionList() {
        // The legacy list is a plain text file with one relative path per line.
        val legacy = StorageManager.protectFile(rootDir)
        // Returns quietly when there is nothing to migrate, which is the usual case after the
        // first run.
        if (!legacy.isFile) return
        // A read failure is treated as an empty list; trimmed, non-blank lines are each marked
        // protected.
        runCatching { legacy.readLines() }.getOrDefault(emptyList())
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .forEach { protection.set(it, true) }
        // The legacy file is removed so the migration runs at most once; a failed delete is
        // ignored and will be retried on the next selfHeal().
        runCatching { legacy.delete() }
    }

    /** 后台线程：按间隔反复自愈，直到 [stop]。 */
    private fun startWatchdog() {
        // Prevents a second watchdog thread when start() runs again after its engine check.
        if (watchdog != null) return
        // Set before the thread starts; otherwise the loop could read false and exit at once.
        running = true
        // Each pass catches every failure from selfHeal(), so a single I/O error does not end the
        // thread.
        val thread = Thread({
            while (running) {
                runCatching { selfHeal() }
                try {
                    // The pause length comes from the tuning file, so changing the heal frequency
                    // needs no code change.
                    Thread.sleep(tuning.watchdogIntervalMs)
                } catch (e: InterruptedException) {
                    // stop() interrupts the sleep; breaking here ends the thread at once instead
                    // of waiting for the next check of running.
                    break
                }
            }
        }, "pocket-pages-watchdog")
        // Daemon status lets the JVM exit even if stop() is never called.
        thread.isDaemon = true
        thread.start()
        watchdog = thread
    }

    // Creates the site folder and a default index.html if they are missing, then does the same for
    // the console and docs folders.
    internal fun ensureSite() {
        // mkdirs() also creates rootDir itself if it is missing; a failure shows up as the index
        // write below failing.
        if (!siteDir.isDirectory) siteDir.mkdirs()
        val index = File(siteDir, "index.html")
        if (!index.isFile) {
            // The default index is marked protected only when writing it succeeded, so a failed
            // write leaves no protected entry for a missing file.
            if (runCatching { index.writeText(StorageManager.DEFAULT_HOME) }.isSuccess) {
                protection.set(SITE_INDEX, true)
            }
        } else if (!legacySiteChecked) {
            // The flag is set before the check runs, so a read or write failure is not retried on
            // later passes.
            legacySiteChecked = true
            // 旧版引导主页替换为当前默认主页
            runCatching {
                // Reading and rewriting are wrapped together; any I/O error leaves the existing
                // page untouched.
                val text = index.readText()
                if (text.length < 1600 && text.contains("") && text.contains("我的随身服务器")) {
                    index.writeText(StorageManager.DEFAULT_HOME)
                }
            }
        }
        // The console and docs are healed on every call, even when the site index already existed.
        ensureConsole()
        ensureDocs()
    }

    private fun ensureDocs() {
        // Docs are created only where missing; an edited doc file is never overwritten.
        if (!docsDir.isDirectory) docsDir.mkdirs()
        // Each entry in TechDocs.FILES becomes one file named doc.name under docsDir.
        for (doc in TechDocs.FILES) {
            val file = File(docsDir, doc.name)
            // A failed write is ignored and retried on the next watchdog pass.
            if (!file.isFile) {
                runCatching { file.writeText(doc.content) }
            }
        }
    }

    internal fun ensureConsole() {
        // Works like ensureSite() but for the console page; an existing index.html is never
        // replaced.
        if (!consoleDir.isDirectory) consoleDir.mkdirs()
        val index = File(consoleDir, "index.html")
        if (!index.isFile) {
            // Uses webHtml when it has content, otherwise the minimal barePage(); as with the site
            // index, protection is only set after a successful write.
            if (runCatching { index.writeText(if (webHtml.isBlank()) barePage() else webHtml) }.isSuccess) {
                protection.set(CONSOLE_INDEX, true)
            }
        }
    }

    /** 停止服务；可重复调用。 */
    fun stop() {
        // Cleared first so the watchdog loop cannot start another pass after its sleep is
        // interrupted.
        running = false
        // Wakes the sleeping watchdog; its InterruptedException handler breaks out of the loop.
        watchdog?.interrupt()
        watchdog = null
        // 500 ms grace period for requests in flight and a 1500 ms hard timeout; both are skipped
        // when the engine was never started.
        engine?.stop(500, 1500)
        engine = null
    }

    // Installs content negotiation, range support, optional gzip and per-path security headers,
    // then defines every route; the order of install calls is the plugin order for each call.
    private fun Application.module() {
        install(ContentNegotiation) {
            json()
        }
        // Lets clients fetch byte ranges of LocalFileContent responses, for example for media
        // seeking or resumed downloads.
        install(PartialContent)
        // Compression comes from the power mode unless overridden; with gzip off, responses go out
        // uncompressed.
        if (gzip) {
            install(Compression) {
                gzip {
                    priority = 1.0
                    // Bodies under 1024 bytes are sent plain, because compressing them saves
                    // little.
                    minimumSize(1024)
                }
            }
        }

        // An inline plugin whose onCall runs for every request, so each response carries a CSP
        // chosen from the request path.
        install(createApplicationPlugin("SecurityHeaders") {
            onCall { call ->
                val p = call.request.path()
                // The path decides the policy: "/" and "/site/..." get the site policy,
                // "/files/..." and "/download/..." get the sandboxed file policy, and every other
                // path, including /console and /api, gets the console policy.
                val csp = when {
                    p == "/" || p.startsWith("/site/") -> SITE_CSP
                    p.startsWith("/files/") || p.startsWith("/download/") -> FILE_SANDBOX_CSP
                    else -> CONSOLE_CSP
                }
                // Set before routing runs, so 401, 404 and 304 answers also carry the header.
                call.response.header("Content-Security-Policy", csp)
                addSecurityHeaders(call)
            }
        })

        // Local helpers are declared inside routing so they can capture the server's fields
        // without becoming class members.
        routing {
            // 解析到 base 之内的文件；越界返回 null
            fun inside(base: File, rel: String): File? {
                // Canonical paths resolve "..", "." and symbolic links, so the containment test
                // below compares real locations.
                val root = base.canonicalFile
                val target = if (rel.isEmpty()) base else File(base, rel)
                val canonical = target.canonicalFile
                // Returns the un-canonicalised target when it is base itself or lies under it; for
                // base /r, rel "a/b" passes, while a link inside /r pointing to /etc resolves
                // outside and yields null. The separator suffix stops /r2 from matching /r.
                return if (canonical == root || canonical.path.startsWith(root.path + File.separator)) target else null
            }

            // Joins the segments captured by a {path...} tail parameter; with no segments the
            // result is "", which later means the base directory itself.
            fun tailPath(call: ApplicationCall): String =
                call.parameters.getAll("path")?.joinToString("/").orEmpty()

            fun ok(): JsonObject = buildJsonObject { put("ok", true) }

            // Directories sort before files, then names compare case-insensitively; an unreadable
            // directory, where listFiles() returns null, gives an empty array.
            fun listing(dir: File, rel: String): JsonArray = buildJsonArray {
                dir.listFiles().orEmpty()
                    .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
                    .forEach { child ->
                        addJsonObject {
                            put("name", child.name)
                            put("dir", child.isDirectory)
                            put("size", if (child.isFile) child.length() else 0L)
                            put("modified", child.lastModified())
                            // The protection lookup uses the path relative to rootDir, for example
                            // rel "site" and child "a.html" give "site/a.html".
                            put("protected", protection.isProtected(joinRelative(rel, child.name)))
                        }
                    }
            }

            get("/health") {
                call.respondText("ok")
            }

            get("/favicon.ico") {
                call.respond(HttpStatusCode.NoContent)
            }

            get("/login") {
                // Reduced to an on-server path before use, so the redirect below and the gate page
                // never point to another host.
                val next = safeNext(call.request.queryParameters["next"])
                // A visitor who already has a valid token skips the form and goes straight to the
                // target.
                if (call.tokenMatches()) {
                    call.respondRedirect(next)
                    return@get
                }
                // The gate page's form posts the token and this next value back to POST /login.
                call.respondText(gatePage(next), ContentType.Text.Html)
            }

            post("/login") {
                LoginRoute(this@LocalServer).handle(this)
            }

            get("/") {
                SiteIndexRoute(this@LocalServer).handle(this)
            }

            get("/console") {
                ConsoleRoute(this@LocalServer).handle(this)
            }

            get("/console/{path...}") {
                // An unauthenticated visitor is sent to the gate page, with the full original URI
                // encoded as next so the login returns them to the same page.
                if (!call.tokenMatches()) {
                    // URL-encoding keeps query characters of the original URI from merging into
                    // /login's own parameters.
                    call.respondRedirect("/login?next=" + URLEncoder.encode(call.request.uri, "UTF-8"))
                    return@get
                }
                // Refreshes the session cookie on each console page load, so an active session
                // keeps renewing its Max-Age.
                call.issueSessionCookie()
                // A tail containing ".." becomes null here, and the chain below then ends in a 404
                // instead of reaching the filesystem.
                val rel = normalizeSitePath(tailPath(call))
                val target = rel?.let { inside(consoleDir, it) }
                // A directory is served through its first index candidate; anything that is
                // neither a file nor a directory with an index gives null and then 404.
                val file = target?.let { if (it.isDirectory) resolveIndex(it) else it.takeIf(File::isFile) }
                if (file == null) call.respond(HttpStatusCode.NotFound) else respondFileSmart(call, file)
            }

            get("/site/{path...}") {
                // The public site route makes no token check; containment in siteDir is the only
                // restriction.
                val rel = normalizeSitePath(tailPath(call))
                val target = rel?.let { inside(siteDir, it) }
                val file = target?.let { if (it.isDirectory) resolveIndex(it) else it.takeIf(File::isFile) }
                if (file == null) call.respond(HttpStatusCode.NotFound) else respondFileSmart(call, file)
            }

            get("/api/site") {
                // CORS headers are added before the auth check, so a 401 is still readable by a
                // cross-origin caller.
                call.allowSiteCors()
                if (!call.authorized()) return@get
                val index = File(siteDir, "index.html")
                call.respond(buildJsonObject { put("html", if (index.isFile) index.readText() else "") })
            }

            post("/api/site") {
                call.allowSiteCors()
                if (!call.authorized()) return@post
                // The whole body is read into memory before the size check below.
                val body = call.receiveText()
                // Accepts either a JSON object with an "html" field or the raw page text, for
                // example {"html":"<p>x</p>"} or the bare "<p>x</p>".
                val html = jsonField(body, "html") ?: body
                // The limit is counted in UTF-8 bytes, not characters; a CJK character counts as 3
                // bytes toward MAX_SITE_BYTES.
                if (html.toByteArray(Charsets.UTF_8).size > MAX_SITE_BYTES) {
                    call.respond(HttpStatusCode.PayloadTooLarge, mapOf("error" to "页面过大"))
                    return@post
                }
                // Recreates the site folder if it was deleted since the last heal, so the write
                // below has a parent directory.
                if (!siteDir.isDirectory) siteDir.mkdirs()
                File(siteDir, "index.html").writeText(html)
                call.respond(ok())
            }

            get("/manage") {
                call.respondText(MANAGE_PAGE, ContentType.Text.Html)
            }

            // Answers browser preflight requests for every /api/site/ subpath with the site CORS
            // headers and an empty 204.
            options("/api/site/{path...}") {
                call.allowSiteCors()
                call.respond(HttpStatusCode.NoContent)
            }

            get("/api/site/files") {
                call.allowSiteCors()
                if (!call.authorized()) return@get
                // A missing path parameter becomes "", which lists rootDir itself.
                val rel = normalizeSitePath(call.request.queryParameters["path"].orEmpty())
                val dir = rel?.let { inside(rootDir, it) }
                // A rel of null means ".." was present; a dir of null means the path resolved
                // outside rootDir. Both are reported as an invalid path.
                if (rel == null || dir == null) {
                    call.respond(HttpStatusCode.BadRequest, mapOf("error" to "路径非法"))
                    return@get
                }
                // An existing regular file at that path is reported as a missing directory.
                if (!dir.isDirectory) {
                    call.respond(HttpStatusCode.NotFound, mapOf("error" to "目录不存在"))
                    return@get
                }
                call.respond(listing(dir, rel))
            }

            post("/api/site/mkdir") {
                handleMkdir(this)
            }

            post("/api/site/upload") {
                call.allowSiteCors()
                if (!call.authorized()) return@post
                // Uploads go into the directory named by the path query parameter relative to
                // rootDir; the file names come from the multipart parts.
                val rel = normalizeSitePath(call.request.queryParameters["path"].orEmpty())
                val dir = rel?.let { inside(rootDir, it) }
                // Unlike the listing route, an invalid path, an escaping path and a missing
                // directory all give the same 400 here.
                if (rel == null || dir == null || !dir.isDirectory) {
                    call.respond(HttpStatusCode.BadRequest, mapOf("error" to "目录不存在"))
                    return@post
                }
                // Names of files written in this request; they are returned only if no part fails.
                val saved = mutableListOf<String>()
                var failure: String? = null
                // Parts are processed in arrival order; after the first failure, later file parts
                // are skipped but still disposed, and files saved earlier stay on disk.
                call.receiveMultipart().forEachPart { part ->
                    if (failure == null && part is PartData.FileItem) {
                        val name = part.originalFileName.orEmpty()
                        val target = File(dir, name)
                        when {
                            // Checked before any write; a name such as "../x" or "a/b" would place
                            // the file outside dir.
                            !validSiteName(name) -> failure = "文件名非法"
                            // copyLimited() returns -1 when the stream passes the upload limit;
                            // the earlier target, if any, is then left unchanged.
                            copyLimited(part.provider(), target) < 0 -> failure = "文件过大"
                            else -> saved.add(name)
                        }
                    }
                    // Disposes every part, including non-file fields and skipped files, to release
                    // its resources.
                    part.dispose()
                }
                // Copied into a local val so the compiler can smart-cast it; failure is a var
                // captured and assigned inside the lambda.
                val error = failure
                if (error != null) {
                    call.respond(HttpStatusCode.BadRequest, mapOf("error" to error))
                    return@post
                }
                call.respond(buildJsonObject {
                    put("ok", true)
                    putJsonArray("files") { saved.forEach { add(it) } }
                })
            }

            delete("/api/site/files") {
                call.allowSiteCors()
                if (!call.authorized()) return@delete
                val rel = normalizeSitePath(call.request.queryParameters["path"].orEmpty())
                val target = rel?.let { inside(rootDir, it) }
                // An empty rel is refused, so the root directory itself can never be deleted
                // through this route.
                if (rel == null || rel.isEmpty() || target == null) {
                    call.respond(HttpStatusCode.BadRequest, mapOf("error" to "路径非法"))
                    return@delete
                }
                if (!target.exists()) {
                    call.respond(HttpStatusCode.NotFound, mapOf("error" to "不存在"))
                    return@delete
                }
                // Only the exact value "1" bypasses the protection check; any other value or a
                // missing parameter keeps it.
                val force = call.request.queryParameters["force"] == "1"
                // Blocks deletion when the path is protected itself or is a folder that has a
                // protected path somewhere below it.
                if (!force && (protection.isProtected(rel) || containsProtected(rel))) {
                    call.respond(HttpStatusCode.Forbidden, mapOf("error" to "包含受保护文件"))
                    return@delete
                }
                // deleteRecursively() may have removed part of a tree before it returns false, so
                // a 500 can follow a partial delete.
                if (!target.deleteRecursively()) {
                    call.respond(HttpStatusCode.InternalServerError, mapOf("error" to "删除失败"))
                    return@delete
                }
                call.respond(ok())
            }

            post("/api/site/rename") {
                call.allowSiteCors()
                if (!call.authorized()) return@post
                // The body must be a JSON object with "path", the current relative path, and
                // "name", the new last segment only.
                val body = call.receiveText()
                // A missing path becomes "", which the emptiness check below rejects.
                val rel = normalizeSitePath(jsonField(body, "path").orEmpty())
                val name = jsonField(body, "name")?.trim().orEmpty()
                val source = rel?.let { inside(rootDir, it) }
                if (rel == null || rel.isEmpty() || source == null || !validSiteName(name)) {
                    call.respond(HttpStatusCode.BadRequest, mapOf("error" to "名称非法"))
                    return@post
                }
                if (!source.exists()) {
                    call.respond(HttpStatusCode.NotFound, mapOf("error" to "不存在"))
                    return@post
                }
                // The new name stays in the same parent directory; moving across folders is not
                // possible through this route.
                val dest = File(source.parentFile, name)
                // Refuses to overwrite, so renaming onto an existing file or folder gives 409.
                if (dest.exists()) {
                    call.respond(HttpStatusCode.Conflict, mapOf("error" to "已存在"))
                    return@post
                }
                // renameTo() reports failure only as false, so the cause is not available for the
                // error message.
                if (!source.renameTo(dest)) {
                    call.respond(HttpStatusCode.InternalServerError, mapOf("error" to "改名失败"))
                    return@post
                }
                // 保护标记随文件改名
                val renamed = joinRelative(rel.substringBeforeLast('/', ""), name)
                // The item's own protection mark moves with it, for example from "site/a.html" to
                // "site/b.html".
                if (protection.isProtected(rel)) {
                    protection.set(rel, false)
                    protection.set(renamed, true)
                }
                // Protected paths below a renamed folder are moved as well; with rel "a/b" and
                // name "c", "a/b/x.html" becomes "a/c/x.html" because the old prefix is swapped
                // for the new one.
                protection.list().filter { it.startsWith("$rel/") }.forEach {
                    protection.set(it, false)
                    // The "/" after the prefix filter means only entries inside the folder move; a
                    // sibling such as "a/bc" keeps its mark.
                    protection.set(renamed + it.removePrefix(rel), true)
                }
                call.respond(ok())
            }

            post("/api/site/protect") {
                toggleProtection(this)
            }

            post("/api/auth") {
                LoginHandler(this@LocalServer).handle(this)
            }

            get("/api/info") {
                InfoRoute(this@LocalServer)(this)
            }

            get("/api/ping") {
                // Read-only CORS: any origin may read the answer, but no extra methods or headers
                // are allowed.
                call.allowReadCors()
                if (!call.authorized()) return@get
                call.respond(buildJsonObject {
                    put("ok", true)
                    put("version", VERSION)
                })
            }

            get("/api/files") {
                call.allowReadCors()
                if (!call.authorized()) return@get
                val rel = normalizeSitePath(call.request.queryParameters["path"].orEmpty())
                val dir = rel?.let { inside(rootDir, it) }
                if (rel == null || dir == null) {
                    call.respond(HttpStatusCode.BadRequest, mapOf("error" to "路径非法"))
                    return@get
                }
                if (!dir.isDirectory) {
                    call.respond(HttpStatusCode.NotFound, mapOf("error" to "目录不存在"))
                    return@get
                }
                call.respond(listing(dir, rel))
            }

            get("/api/protect") {
                // Returns every protected relative path as a flat JSON array of strings.
                if (!call.authorized()) return@get
                call.respond(buildJsonArray { protection.list().forEach { add(it) } })
            }

            post("/api/protect") {
                if (!call.authorized()) return@post
                val body = call.receiveText()
                val rel = normalizeSitePath(jsonField(body, "path").orEmpty())
                // Both ".." (null) and empty paths are refused, so the root itself cannot be
                // marked.
                if (rel.isNullOrEmpty()) {
                    call.respond(HttpStatusCode.BadRequest, mapOf("error" to "路径非法"))
                    return@post
                }
                // A JSON true arrives as "true" through jsonField(); any other value, or no field
                // at all, clears the mark.
                val on = jsonField(body, "on").let { it == "true" || it == "1" }
                protection.set(rel, on)
                call.respond(ok())
            }

            get("/download/{path...}") {
                call.allowReadCors()
                if (!call.authorized()) return@get
                val rel = normalizeSitePath(tailPath(call))
                // Only regular files are downloadable; directories, missing paths and escaping
                // paths all give 404.
                val file = rel?.let { inside(rootDir, it) }?.takeIf(File::isFile)
                if (file == null) {
                    call.respond(HttpStatusCode.NotFound, mapOf("error" to "不存在"))
                    return@get
                }
                // Forces a save-as dialog, and still keeps non-ASCII names, through
                // attachmentDisposition().
                call.response.header("Content-Disposition", attachmentDisposition(file.name))
                respondFileSmart(call, file)
            }

            options("/download/{path...}") {
                call.allowReadCors()
                call.respond(HttpStatusCode.NoContent)
            }

            options("/files/{path...}") {
                call.allowReadCors()
                call.respond(HttpStatusCode.NoContent)
            }

            get("/files/{path...}") {
                call.allowReadCors()
                if (!call.authorized()) return@get
                val rel = normalizeSitePath(tailPath(call))
                val target = rel?.let { inside(rootDir, it) }
                // Unlike /download, a directory here is served through its index page, so a folder
                // of HTML can be browsed inline under the sandbox CSP.
                val file = target?.let { if (it.isDirectory) resolveIndex(it) else it.takeIf(File::isFile) }
                if (file == null) {
                    call.respond(HttpStatusCode.NotFound, mapOf("error" to "不存在"))
                    return@get
                }
                respondFileSmart(call, file)
            }

            post("/api/upload") {
                UploadHandler(this@LocalServer)(this)
            }

            post("/api/mkdir") {
                if (!call.authorized()) return@post
                // The body is a JSON object whose "path" is the full relative path of the new
                // directory.
                val rel = normalizeSitePath(jsonField(call.receiveText(), "path").orEmpty())
                val target = rel?.let { inside(rootDir, it) }
                // Only the last segment is checked with validName(); earlier segments only need to
                // pass normalizeSitePath() and inside().
                if (rel == null || rel.isEmpty() || target == null || !validName(rel.substringAfterLast('/'))) {
                    call.respond(HttpStatusCode.BadRequest, mapOf("error" to "名称非法"))
                    return@post
                }
                if (target.exists()) {
                    call.respond(HttpStatusCode.Conflict, mapOf("error" to "已存在"))
                    return@post
                }
                // mkdirs() also creates any missing parent folders; its boolean result is not
                // checked.
                target.mkdirs()
                call.respond(ok())
            }

            delete("/api/files") {
                deletePath(this)
            }
        }
    }

    // ── 校验 ──────────────────────────────────────────────────

    internal fun validName(name: String?): Boolean {
        // Blank names and the two dot names are refused, because they do not name a new child
        // entry.
        if (name == null || name.isBlank() || name == "." || name == "..") return false
        // Caps names at MAX_NAME_LENGTH characters, for example 200 passes and 201 fails.
        if (name.length > MAX_NAME_LENGTH) return false
        if (name.contains('/') || name.contains('\\')) return false
        // Any ISO control character, such as a newline or NUL, makes the name invalid.
        return name.none { Character.isISOControl(it) }
    }

    // The same checks as validName() except the length cap.
    internal fun validSiteName(name: String?): Boolean {
        if (name == null || name.isBlank() || name == "." || name == "..") return false
        if (name.contains('/') || name.contains('\\')) return false
        return name.none { Character.isISOControl(it) }
    }

    /** 去掉空段与 `.`；遇到 `..` 返回 null。 */
    internal fun normalizeSitePath(raw: String): String? {
        // Segments are collected in order; the result has no leading, trailing or doubled slashes.
        val parts = mutableListOf<String>()
        // Backslashes count as separators, so "a\\b/./c//" becomes "a/b/c" and "a/../b" returns
        // null. An empty input gives "", meaning the base itself.
        for (segment in raw.replace('\\', '/').split('/')) {
            when (segment) {
                "", "." -> continue
                ".." -> return null
                else -> parts.add(segment)
            }
        }
        // Returns the empty string when every segment was empty or ".".
        return parts.joinToString("/")
    }

    internal fun wouldOverwriteProtected(dirRelative: String, name: String, target: File): Boolean {
        // Only an existing target can be overwritten, so a new file is never reported here.
        if (!target.exists()) return false
        val dir = dirRelative.trim('/')
        // The directory part is stripped of outer slashes before joining, so ("/site/", "a.html")
        // gives "site/a.html" as the lookup key.
        val rel = if (dir.isNotEmpty()) "$dir/$name" else name
        return protection.isProtected(rel)
    }

    internal fun containsProtected(dirRelative: String): Boolean {
        // The root has no path of its own, so this check is skipped for it.
        if (dirRelative.isEmpty()) return false
        // The trailing slash keeps "site" from matching "site2/x".
        val prefix = "$dirRelative/"
        return protection.list().any { it.startsWith(prefix) }
    }

    internal fun joinRelative(parent: String, name: String): String {
        // Outer slashes are dropped, so ("/a/", "x") gives "a/x" and ("", "x") gives "x".
        val trimmed = parent.trim('/')
        if (trimmed.isEmpty()) return name
        return "$trimmed/$name"
    }

    // Returns null for text that is not JSON, for a non-object, for a missing or non-primitive
    // field, and for JSON null; numbers and booleans come back as their text, such as "1" or
    // "true".
    internal fun jsonField(raw: String, field: String): String? =
        runCatching { Json.parseToJsonElement(raw).jsonObject[field]?.jsonPrimitive?.contentOrNull }.getOrNull()

    private fun ApplicationCall.allowReadCors() {
        response.header("Access-Control-Allow-Origin", "*")
    }

    private fun ApplicationCall.allowSiteCors() {
        response.header("Access-Control-Allow-Origin", "*")
        // Lists the methods that the /api/site routes use, so a cross-origin page can send POST
        // and DELETE with a JSON Content-Type after preflight.
        response.header("Access-Control-Allow-Methods", "GET, POST, DELETE, OPTIONS")
        response.header("Access-Control-Allow-Headers", "Content-Type")
    }

    /** 令牌不符时直接回 401，并返回 false。 */
    private suspend fun ApplicationCall.authorized(): Boolean {
        // tokenMatches() returns true when requireToken is off, so every route protected by this
        // check is open in that mode.
        val ok = tokenMatches()
        if (!ok) {
            respond(HttpStatusCode.Unauthorized, mapOf("error" to "未通过身份验证"))
        }
        return ok
    }

    internal fun allowReadCors(call: ApplicationCall) = call.allowReadCors()
    internal fun allowSiteCors(call: ApplicationCall) = call.allowSiteCors()
    internal suspend fun authorized(call: ApplicationCall): Boolean = call.authorized()
    internal fun tokenMatches(call: ApplicationCall): Boolean = call.tokenMatches()
    internal fun issueSessionCookie(call: ApplicationCall) = call.issueSessionCookie()

    // Returns the first candidate in INDEX_NAMES order that exists as a regular file, or null when
    // none does.
    internal fun resolveIndex(dir: File): File? =
        INDEX_NAMES.map { File(dir, it) }.firstOrNull { it.isFile }

    private fun isPageFile(file: File): Boolean =
        file.extension.lowercase() in PAGE_EXTENSIONS

    private fun contentTypeFor(file: File): ContentType {
        // Types that the default file mapping lacks are given here; every other extension goes to
        // Ktor's defaultForFile().
        val type = when (file.extension.lowercase()) {
            "md" -> ContentType.parse("text/markdown")
            "mjs" -> ContentType.parse("text/javascript")
            "avif" -> ContentType.parse("image/avif")
            "opus" -> ContentType.parse("audio/opus")
            "wasm" -> ContentType.parse("application/wasm")
            "webmanifest" -> ContentType.parse("application/manifest+json")
            else -> ContentType.defaultForFile(file)
        }
        // Only text types and JSON subtypes get a charset, for example text/markdown;
        // charset=UTF-8 and application/json; charset=UTF-8, while image/png is returned
        // unchanged.
        if (type.contentType != "text" && type.contentSubtype != "json") return type
        return type.withCharset(Charsets.UTF_8)
    }

    /**
     * 发送静态文件：带 ETag，按设置加缓存头，命中 If-None-Match 时回 304。
     */
    internal suspend fun respondFileSmart(call: ApplicationCall, file: File, allowCache: Boolean = true) {
        // lastModified() is 0 for a missing file, so the ETag changes as soon as the file
        // reappears.
        val lastModified = file.lastModified()
        // Built from size and modification time without reading content, for example a 5000-byte
        // file gives "5000-1700000000000" in quotes; an edit that keeps both values unchanged
        // keeps the same ETag.
        val etag = "\"" + file.length() + "-" + lastModified + "\""
        call.response.header("ETag", etag)
        // HTML pages never get Cache-Control, so edits to pages show at once, while scripts,
        // images and styles may be cached for cacheSeconds.
        if (allowCache && cacheSeconds > 0 && !isPageFile(file)) {
            call.response.header("Cache-Control", "public, max-age=$cacheSeconds")
        }
        if (conditional) {
            val ifNoneMatch = call.request.headers["If-None-Match"]
            // The header may list several tags separated by commas; any exact match, quotes
            // included, gives 304 with no body.
            if (ifNoneMatch != null && ifNoneMatch.split(',').any { it.trim() == etag }) {
                call.respond(HttpStatusCode.NotModified)
                return
            }
        }
        // LocalFileContent streams from disk, and PartialContent and Compression then act on it as
        // needed.
        call.respond(LocalFileContent(file, contentTypeFor(file)))
    }

    /** 下载头：ASCII 兜底名 + RFC 5987 编码名。 */
    internal fun attachmentDisposition(name: String): String {
        // Gives an ASCII fallback for clients that ignore filename*: each control character,
        // non-ASCII character, quote and backslash becomes '_', so "报告 1.pdf" becomes "__ 1.pdf".
        val ascii = name.map { if (it < ' ' || it >= '\u007f' || it == '"' || it == '\\') '_' else it }
            .joinToString("")
        // The full name is kept in the RFC 5987 filename* parameter, which such clients prefer.
        val encoded = URLEncoder.encode(name, "UTF-8")
        // URLEncoder writes spaces as "+", which filename* does not decode, so they are rewritten
        // to %20.
        return "attachment; filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded.replace("+", "%20")
    }

    /** 依次从查询参数、请求头、Bearer 与 Cookie 取令牌，取第一个非空的比对。 */
    private fun ApplicationCall.tokenMatches(): Boolean {
        // With requireToken off, every request counts as authenticated.
        if (!requireToken) return true
        // The scheme word is matched case-insensitively; "Bearer  abc " becomes "abc" after
        // substring(7) and trim.
        val bearer = request.headers["Authorization"]
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)
            ?.trim()
        // The sequence is lazy and stops at the first non-empty normalized value, so a wrong query
        // token is used even if a correct cookie is also sent.
        val given = sequenceOf(
            request.queryParameters["token"],
            request.headers[TOKEN_HEADER],
            bearer,
            cookieValue(COOKIE_TOKEN),
        ).mapNotNull { it?.let { raw -> normalizeToken(raw) } }
            .firstOrNull { it.isNotEmpty() }
        // MessageDigest.isEqual compares the UTF-8 byte arrays, and no candidate at all counts as
        // a mismatch.
        return given != null &&
            MessageDigest.isEqual(given.toByteArray(Charsets.UTF_8), token.toByteArray(Charsets.UTF_8))
    }

    /** 只接受站内路径，其余一律回到根。 */
    internal fun safeNext(raw: String?): String {
        // Null and whitespace-only input both end at "/".
        val s = raw?.trim() ?: ""
        // "/console?x=1" is kept, while "//host" and "/\\host", which browsers read as another
        // host, and any absolute URL all fall back to "/".
        if (s.startsWith("/") && !s.startsWith("//") && !s.startsWith("/\\")) return s
        return "/"
    }

    // Strips all whitespace and control characters anywhere in the value, so a token pasted with
    // spaces or a line break still matches.
    internal fun normalizeToken(raw: String): String =
        raw.filter { !it.isWhitespace() && !Character.isISOControl(it) }

    private fun ApplicationCall.issueSessionCookie() {
        // Without a required token there is nothing to remember, so no cookie is sent.
        if (!requireToken) return
        // URL-encoded so characters such as ';' cannot break the header; cookieValue() decodes the
        // value on the way back.
        val value = URLEncoder.encode(token, "UTF-8")
        response.header(
            "Set-Cookie",
            "$COOKIE_TOKEN=$value; Path=/; Max-Age=${tuning.sessionValidSeconds}; HttpOnly; SameSite=Strict",
        )
    }

    /**
     * 复制到 [target]，超过 [maxBytes] 时中止并返回 -1，否则返回写入字节数。
     * 先写入同目录的临时文件，写完才替换 [target]；中止或出错时 [target] 原样保留。
     */
    @Throws(IOException::class)
    internal suspend fun copyLimited(input: ByteReadChannel, target: File, maxBytes: Long = tuning.maxUploadBytes): Long {
        // Counts all bytes received, which is also the return value on success.
        var total = 0L
        // The temp file sits in the target's own folder, so the final rename stays on one
        // filesystem and a half-written upload never appears under the real name.
        val temp = File.createTempFile(".upload-", ".part", target.parentFile)
        try {
            FileOutputStream(temp).use { out ->
                val buffer = ByteArray(tuning.bufferBytes)
                while (true) {
                    // readAvailable() suspends until data arrives; -1 marks the end of the stream.
                    val read = input.readAvailable(buffer, 0, buffer.size)
                    if (read == -1) {
                        out.flush()
                        break
                    }
                    // A read of 0 bytes writes nothing and the loop reads again.
                    if (read > 0) {
                        total += read
                        // The total is checked before writing, so at most maxBytes reach the temp
                        // file; the return here closes the stream and the finally block removes
                        // the temp.
                        if (total > maxBytes) return -1L
                        out.write(buffer, 0, read)
                    }
                }
            }
            // A failed rename is raised as an IOException naming the file; the temp is still
            // removed by the finally block.
            if (!temp.renameTo(target)) throw IOException("无法写入 ${target.name}")
        } finally {
            // After a successful rename the temp path no longer exists, so this delete only
            // removes leftovers after an abort or an error.
            temp.delete()
        }
        return total
    }

    private fun ApplicationCall.cookieValue(name: String): String? {
        // Takes the first cookie with the given name; substringAfter the first '=' keeps any '='
        // that is inside the value.
        val raw = request.headers["Cookie"]
            ?.split(';')
            ?.map { it.trim() }
            ?.firstOrNull { it.startsWith("$name=") }
            ?.substringAfter('=')
            ?: return null
        // A value with malformed percent escapes is used as sent instead of failing the request.
        val decoded = runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrDefault(raw)
        // An empty cookie counts as absent, so tokenMatches() goes on to the next source.
        return decoded.takeIf { it.isNotEmpty() }
    }

    // Minimal fallback console page for when webHtml is blank; it points to the JSON API routes
    // and needs no external resources.
    internal fun barePage(): String =
        "<!doctype html>\n<html lang=\"zh-CN\"><head><meta charset=\"utf-8\"><title>\u968f\u8eab\u670d\u52a1\u5668</title></head><body>\n<h1>\u968f\u8eab\u670d\u52a1\u5668\u8fd0\u884c\u4e2d</h1>\n<p>\u63a7\u5236\u53f0\u9875\u9762\u7f3a\u5931\uff0c\u8bf7\u4f7f\u7528 API\uff1a<code>/api/info</code>\u3001<code>/api/files</code>\u3001<code>/files/\u2026</code></p>\n</body></html>"

    companion object {
        /**
         * The console may only load its own scripts, styles and connections, inline code is
         * allowed, and no other page may frame it.
         */
        private const val CONSOLE_CSP = "default-src 'self'; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; media-src 'self' blob:; connect-src 'self'; font-src 'self' data:; object-src 'none'; base-uri 'none'; form-action 'self'; frame-ancestors 'none'"
        const val COOKIE_TOKEN = "ps_token"
        /**
         * The sandbox directive without allow-scripts gives served files an opaque origin with
         * scripts blocked, so an uploaded HTML file cannot act with the console's cookie, while
         * remote images, media, styles and fonts still load.
         */
        private const val FILE_SANDBOX_CSP = "sandbox; default-src 'none'; img-src * data: blob:; media-src * data: blob:; style-src * 'unsafe-inline'; font-src * data:; base-uri 'none'; form-action 'none'"
        const val HOST = ""
        private const val MAX_NAME_LENGTH = 200
        private const val MAX_SITE_BYTES = 2000000
        /**
         * Hosted site pages may run inline and eval'd scripts and connect to any host, but cannot
         * be framed or load plugins.
         */
        private const val SITE_CSP = "default-src 'self' data: blob:; script-src 'self' 'unsafe-inline' 'unsafe-eval'; style-src 'self' 'unsafe-inline'; img-src * data: blob:; media-src * data: blob:; font-src * data:; connect-src *; object-src 'none'; base-uri 'none'; frame-ancestors 'none'"
        const val TOKEN_HEADER = "X-Token"
        const val VERSION = "1.2.37"
        private const val SITE_INDEX = StorageManager.SITE_DIR_NAME + "/index.html"
        private const val CONSOLE_INDEX = StorageManager.CONSOLE_DIR_NAME + "/index.html"

        /**
         * resolveIndex() tries these names in the order listed.
         */
        private val INDEX_NAMES = listOf("index.html", "index.htm", "")
        private val PAGE_EXTENSIONS = setOf("html", "htm")

        /**
         * Marks the tuning file, both index pages, and the whole console and docs folders, the
         * entries selfHeal() recreates, as protected by default.
         */
        fun defaultProtectedPaths(): List<String> = listOf(
            LocalServerConfig.FILE_NAME, SITE_INDEX, CONSOLE_INDEX, StorageManager.CONSOLE_DIR_NAME, StorageManager.DOCS_DIR_NAME,
        )

        /**
         * Builds the token form; error only turns the error line from hidden to shown, and next is
         * written into a hidden field that POST /login receives.
         */
        internal fun gatePage(next: String, error: Boolean = false): String {
            // next 写进 HTML 属性，需转义
            val nextAttr = next.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")
            // The literal is assembled in pieces around the error style and the escaped next
            // value, then trimMargin() removes the indentation up to each "|".
            return ("<!doctype html>\n            |<html lang=\"zh-CN\">\n            |<head>\n            |<meta charset=\"utf-8\">\n            |<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n            |<title>\u8f93\u5165\u8bbf\u95ee\u4ee4\u724c</title>\n            |<style>\n            |*{box-sizing:border-box}\n            |body{margin:0;min-height:100vh;display:grid;place-items:center;background:#f5f6f8;color:#14161b;font:15px/1.6 system-ui,sans-serif;padding:24px}\n            |.box{width:100%;max-width:360px;background:#fff;border:1px solid #e5e7ec;border-radius:18px;padding:28px;box-shadow:0 8px 24px rgba(0,0,0,.06)}\n            |.icon{width:44px;height:44px;border-radius:12px;display:grid;place-items:center;background:#ecebff;color:#4b3fe3;margin-bottom:14px}\n            |h1{margin:0 0 6px;font-size:20px}\n            |p{margin:0 0 16px;color:#6b7280;font-size:13px}\n            |input{width:100%;padding:11px 12px;border:1px solid #e5e7ec;border-radius:10px;background:#f5f6f8;color:#14161b;font-size:15px}\n            |input:focus{outline:none;background:#fff;border-color:#4b3fe3}\n            |button{width:100%;margin-top:12px;padding:11px;border:0;border-radius:10px;background:#4b3fe3;color:#fff;font-size:15px}\n            |.err{margin-top:10px;color:#e5484d;font-size:13px;" +
                (if (error) "" else "display:none") +
                "}\n            |@media (prefers-color-scheme:dark){\n            |body{background:#0f1115;color:#e9eaee}\n            |.box{background:#181b21;border-color:#272b33;box-shadow:none}\n            |.icon{background:#232041;color:#9d97ff}\n            |input{background:#0f1115;border-color:#2b303a;color:#e9eaee}\n            |input:focus{background:#141821;border-color:#8b86ff}\n            |button{background:#8b86ff;color:#111}\n            |}\n            |</style>\n            |</head>\n            |<body>\n            |<form class=\"box\" method=\"post\" action=\"/login\">\n            |<input type=\"hidden\" name=\"next\" value=\"" +
                nextAttr +
                "\">\n            |<div class=\"icon\">\n            |<svg width=\"22\" height=\"22\" viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"currentColor\" stroke-width=\"2\"\n            |stroke-linecap=\"round\" stroke-linejoin=\"round\"><rect x=\"4\" y=\"10\" width=\"16\" height=\"11\" rx=\"2\"/>\n            |<path d=\"M8 10V7a4 4 0 0 1 8 0v3\"/></svg>\n            |</div>\n            |<h1>\u8f93\u5165\u8bbf\u95ee\u4ee4\u724c</h1>\n            |<p>\u4ee4\u724c\u5728\u624b\u673a\u7aef\u300c\u968f\u8eab\u670d\u52a1\u5668\u300d\u5e94\u7528\u91cc\u67e5\u770b\uff0c\u9a8c\u8bc1\u4e00\u6b21\u540e\u4f1a\u8bb0\u4f4f\u3002</p>\n            |<input name=\"token\" type=\"password\" placeholder=\"\u8bbf\u95ee\u4ee4\u724c\" autocomplete=\"current-password\" autofocus>\n            |<button type=\"submit\">\u8fdb\u5165</button>\n            |<div class=\"err\">\u4ee4\u724c\u4e0d\u6b63\u786e\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165</div>\n            |</form>\n            |</body>\n            |</html>\n        ").trimMargin()
        }

        /**
         * Page served at /manage without a token check; its script calls the /api/site routes,
         * uploads selected files one at a time in sequence, and always deletes with force=1, so
         * protection marks do not block deletions made from this page.
         */
        internal val MANAGE_PAGE = "<!doctype html>\n<html lang=\"zh-CN\">\n<head>\n<meta charset=\"utf-8\">\n<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n<title>\u7f51\u7ad9\u6587\u4ef6\u7ba1\u7406</title>\n<style>\n:root{--bg:#f5f6f8;--card:#fff;--text:#14161b;--muted:#6b7280;--line:#e5e7ec;--brand:#4b3fe3;--danger:#e5484d}\n@media (prefers-color-scheme:dark){:root{--bg:#0f1115;--card:#181b21;--text:#e9eaee;--muted:#9aa1ad;--line:#272b33;--brand:#8b86ff;--danger:#ff6369}}\n*{box-sizing:border-box}\nbody{margin:0;background:var(--bg);color:var(--text);padding:20px;\nfont:15px/1.6 system-ui,-apple-system,\"PingFang SC\",\"Segoe UI\",Roboto,sans-serif}\n.wrap{max-width:900px;margin:0 auto}\nh1{font-size:22px;margin:0 0 6px}\n.hint{color:var(--muted);font-size:13px;margin:0 0 16px}\n.bar{display:flex;flex-wrap:wrap;gap:8px;margin-bottom:12px}\nbutton,.upload{height:38px;padding:0 14px;border-radius:10px;border:1px solid var(--line);\nbackground:var(--card);color:var(--text);font:inherit;font-size:14px;cursor:pointer;\ndisplay:inline-flex;align-items:center}\nbutton.primary{background:var(--brand);border-color:var(--brand);color:#fff}\n.upload input{display:none}\n.crumb{font-size:13px;color:var(--muted);margin-bottom:8px;word-break:break-all}\n.msg{min-height:20px;font-size:13px;color:var(--brand);margin-bottom:8px}\n.msg.bad{color:var(--danger)}\ntable{width:100%;border-collapse:collapse;background:var(--card);\nborder:1px solid var(--line);border-radius:12px;overflow:hidden}\nth,td{text-align:left;padding:10px 12px;border-bottom:1px solid var(--line);\nfont-size:14px;vertical-align:middle}\nth{color:var(--muted);font-weight:500;font-size:12px}\ntr:last-child td{border-bottom:none}\ntd.name{word-break:break-all}\ntd.name a{color:var(--text);text-decoration:none}\ntd.name a:hover{color:var(--brand)}\n.lock{color:var(--danger);font-size:12px;margin-left:6px}\n.ops{display:flex;flex-wrap:wrap;gap:6px}\n.ops button{height:30px;padding:0 10px;font-size:12px;border-radius:8px}\n.empty{color:var(--muted);text-align:center}\n</style>\n</head>\n<body>\n<div class=\"wrap\">\n<h1>\u7f51\u7ad9\u6587\u4ef6\u7ba1\u7406</h1>\n<p class=\"hint\">\u7ba1\u7406\u670d\u52a1\u5668\u6839\u76ee\u5f55\u4e2d\u7684\u6587\u4ef6\uff08\u542b\u63a7\u5236\u9762\u677f\uff09\u3002\u52a0\u9501\u53ea\u662f\u6807\u8bb0\uff0c\u4e0d\u4f1a\u963b\u6b62\u5220\u9664\u6216\u4fee\u6539\u3002</p>\n<div class=\"bar\">\n<button id=\"up\">\u4e0a\u4e00\u7ea7</button>\n<button id=\"mkdir\">\u65b0\u5efa\u76ee\u5f55</button>\n<label class=\"upload\">\u4e0a\u4f20\u6587\u4ef6<input id=\"file\" type=\"file\" multiple></label>\n<button id=\"refresh\">\u5237\u65b0</button>\n</div>\n<div id=\"crumb\" class=\"crumb\">/</div>\n<div id=\"msg\" class=\"msg\"></div>\n<table>\n<thead><tr><th>\u540d\u79f0</th><th>\u5927\u5c0f</th><th>\u4fee\u6539\u65f6\u95f4</th><th>\u72b6\u6001</th><th>\u64cd\u4f5c</th></tr></thead>\n<tbody id=\"rows\"></tbody>\n</table>\n</div>\n<script>\nvar path = '';\nfunction esc(s){\n  return String(s).replace(/[&<>\"']/g, function(c){\n    return {'&':'&amp;','<':'&lt;','>':'&gt;','\"':'&quot;',\"'\":'&#39;'}[c];\n  });\n}\nfunction fmtSize(n){\n  if (!n) return '-';\n  if (n < 1024) return n + ' B';\n  if (n < 1048576) return (n/1024).toFixed(1) + ' KB';\n  if (n < 1073741824) return (n/1048576).toFixed(1) + ' MB';\n  return (n/1073741824).toFixed(2) + ' GB';\n}\nfunction fmtTime(t){\n  if (!t) return '-';\n  var d = new Date(t);\n  function p(v){ return v < 10 ? '0' + v : String(v); }\n  return d.getFullYear() + '-' + p(d.getMonth()+1) + '-' + p(d.getDate()) + ' '\n    + p(d.getHours()) + ':' + p(d.getMinutes());\n}\nfunction say(text, bad){\n  var box = document.getElementById('msg');\n  box.textContent = text || '';\n  box.className = bad ? 'msg bad' : 'msg';\n}\nfunction encPath(p){\n  return p.split('/').map(encodeURIComponent).join('/');\n}\nfunction api(url, options){\n  options = options || {};\n  return fetch(url, options).then(function(res){\n    return res.text().then(function(text){\n      var data = null;\n      if (text) { try { data = JSON.parse(text); } catch (e) { data = null; } }\n      if (!res.ok) {\n        throw new Error(data && data.error ? data.error : ('\u8bf7\u6c42\u5931\u8d25\uff08' + res.status + '\uff09'));\n      }\n      return data;\n    });\n  });\n}\nfunction full(name){\n  return path ? path + '/' + name : name;\n}\nfunction load(p){\n  path = p || '';\n  document.getElementById('crumb').textContent = '/' + path;\n  api('/api/site/files?path=' + encodeURIComponent(path))\n    .then(render)\n    .catch(function(e){ say(e.message, true); });\n}\nfunction makeButton(text, handler){\n  var b = document.createElement('button');\n  b.type = 'button';\n  b.textContent = text;\n  b.onclick = handler;\n  return b;\n}\nfunction render(list){\n  var rows = document.getElementById('rows');\n  rows.innerHTML = '';\n  if (!list || !list.length) {\n    rows.innerHTML = '<tr><td class=\"empty\" colspan=\"5\">\u7a7a\u76ee\u5f55</td></tr>';\n    return;\n  }\n  list.forEach(function(item){\n    var tr = document.createElement('tr');\n    var tdName = document.createElement('td');\n    tdName.className = 'name';\n    var link = document.createElement('a');\n    link.href = '#';\n    link.textContent = item.name + (item.dir ? '/' : '');\n    link.onclick = function(e){\n      e.preventDefault();\n      if (item.dir) { load(full(item.name)); }\n      else { window.open('/download/' + encPath(full(item.name)), '_blank'); }\n    };\n    tdName.appendChild(link);\n    if (item.protected) {\n      var lock = document.createElement('span');\n      lock.className = 'lock';\n      lock.textContent = '\u53d7\u4fdd\u62a4';\n      tdName.appendChild(lock);\n    }\n    tr.appendChild(tdName);\n    var tdSize = document.createElement('td');\n    tdSize.textContent = item.dir ? '-' : fmtSize(item.size);\n    tr.appendChild(tdSize);\n    var tdTime = document.createElement('td');\n    tdTime.textContent = fmtTime(item.modified);\n    tr.appendChild(tdTime);\n    var tdState = document.createElement('td');\n    tdState.textContent = item.protected ? '\u5df2\u52a0\u9501' : '\u672a\u52a0\u9501';\n    tr.appendChild(tdState);\n    var tdOps = document.createElement('td');\n    var ops = document.createElement('div');\n    ops.className = 'ops';\n    ops.appendChild(makeButton(item.protected ? '\u53d6\u6d88\u4fdd\u62a4' : '\u52a0\u4fdd\u62a4', function(){ toggleProtect(item); }));\n    ops.appendChild(makeButton('\u6539\u540d', function(){ renameItem(item); }));\n    ops.appendChild(makeButton('\u5220\u9664', function(){ removeItem(item); }));\n    tdOps.appendChild(ops);\n    tr.appendChild(tdOps);\n    rows.appendChild(tr);\n  });\n}\nfunction toggleProtect(item){\n  var on = item.protected ? '0' : '1';\n  api('/api/site/protect?path=' + encodeURIComponent(full(item.name)) + '&on=' + on, { method: 'POST' })\n    .then(function(){ load(path); })\n    .catch(function(e){ say(e.message, true); });\n}\nfunction renameItem(item){\n  var name = prompt('\u65b0\u7684\u540d\u79f0', item.name);\n  if (!name || name === item.name) return;\n  api('/api/site/rename', {\n    method: 'POST',\n    headers: { 'Content-Type': 'application/json' },\n    body: JSON.stringify({ path: full(item.name), name: name })\n  }).then(function(){ load(path); }).catch(function(e){ say(e.message, true); });\n}\nfunction removeItem(item){\n  if (!confirm('\u786e\u5b9a\u5220\u9664\u300c' + item.name + '\u300d\uff1f\u76ee\u5f55\u4f1a\u8fde\u540c\u91cc\u9762\u6240\u6709\u5185\u5bb9\u4e00\u8d77\u5220\u9664\u3002')) return;\n  api('/api/site/files?path=' + encodeURIComponent(full(item.name)) + '&force=1', { method: 'DELETE' })\n    .then(function(){ load(path); })\n    .catch(function(e){ say(e.message, true); });\n}\nfunction uploadFiles(files){\n  var list = Array.prototype.slice.call(files);\n  if (!list.length) return;\n  var i = 0;\n  function next(){\n    if (i >= list.length) { document.getElementById('file').value = ''; load(path); return; }\n    var file = list[i++];\n    var data = new FormData();\n    data.append('file', file);\n    say('\u6b63\u5728\u4e0a\u4f20 ' + file.name + ' \u2026');\n    api('/api/site/upload?path=' + encodeURIComponent(path), { method: 'POST', body: data })\n      .then(next)\n      .catch(function(e){ say('\u4e0a\u4f20\u5931\u8d25\uff1a' + e.message, true); });\n  }\n  next();\n}\ndocument.getElementById('up').onclick = function(){\n  if (!path) return;\n  var parts = path.split('/');\n  parts.pop();\n  load(parts.join('/'));\n};\ndocument.getElementById('mkdir').onclick = function(){\n  var name = prompt('\u65b0\u76ee\u5f55\u540d\u79f0');\n  if (!name) return;\n  api('/api/site/mkdir', {\n    method: 'POST',\n    headers: { 'Content-Type': 'application/json' },\n    body: JSON.stringify({ path: full(name) })\n  }).then(function(){ say('\u76ee\u5f55\u5df2\u521b\u5efa'); load(path); }).catch(function(e){ say(e.message, true); });\n};\ndocument.getElementById('refresh').onclick = function(){ load(path); };\ndocument.getElementById('file').onchange = function(e){ uploadFiles(e.target.files); };\nload('');\n</script>\n</body>\n</html>"
    }
}
