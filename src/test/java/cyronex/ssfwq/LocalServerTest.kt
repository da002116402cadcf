/*
 * Starts a real LocalServer on a loopback port with the arguments the service passes and drives it
 * over HTTP with the JDK client: authentication by every accepted carrier, login lock-out, console
 * and site pages, caching, ranges and gzip per power mode, the file and site-management APIs,
 * protection, upload limits, self-healing of the workspace and path normalisation. start builds
 * the server, records it for tearDown and starts it; send issues one request, authed adds the
 * session cookie, and upload wraps a single file in a multipart body. The token is fixed, so every
 * request can present it.
 */
package cyronex.ssfwq

import cyronex.ssfwq.core.LocalServerConfig
import cyronex.ssfwq.core.PowerMode
import cyronex.ssfwq.core.ProtectionStore
import cyronex.ssfwq.core.StorageManager
import cyronex.ssfwq.core.TechDocs
import cyronex.ssfwq.server.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** The HTTP server, built as ServerService builds it, answering on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
class LocalServerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created before any server starts because tests write files into the root directly.
     */
    private val root = File(RuntimeEnvironment.getTempDirectory().create("Download").toFile(), "随身服务器").apply { mkdirs() }
    private val port = freePort()
    /**
     * 32 characters, the same length ServerConfig mints.
     */
    private val token = "test-token-0123456789abcdefghijk"
    /**
     * An unrelated cookie comes first, so the server has to pick its own cookie out of a list.
     */
    private val cookie = "Cookie: theme=dark; ${LocalServer.COOKIE_TOKEN}=$token"
    private val client = HttpClient.newHttpClient()
    /**
     * Null until a test calls start; tearDown stops whatever is here.
     */
    private var server: LocalServer? = null

    /**
     * cacheSeconds defaults to the mode's static cache time, while gzip and conditional follow the
     * mode's flags; the server is recorded before start() so tearDown can stop it even if a later
     * step fails.
     */
    private fun start(mode: PowerMode = PowerMode.STANDARD, cacheSeconds: Int = mode.staticCacheSeconds): LocalServer {
        val console = app.assets.open("web/index.html").bufferedReader().use { it.readText() }
        return LocalServer(
            rootDir = root,
            port = port,
            token = token,
            publicUrlProvider = { "https://quick-1.trycloudflare.com" },
            webHtml = console,
            siteDir = File(root, StorageManager.SITE_DIR_NAME),
            powerMode = mode,
            gzip = mode.gzip,
            conditional = mode.conditional,
            cacheSeconds = cacheSeconds,
            protection = ProtectionStore(File(app.filesDir, "protected-paths.txt"), LocalServer.defaultProtectedPaths()),
        ).also { server = it; it.start() }
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    private fun send(
        path: String,
        method: String = "GET",
        body: String = "",
        vararg headers: String,
    ): HttpResponse<String> {
        // An empty body is sent as noBody(), so GETs and bodyless POSTs carry no content.
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path"))
            .method(method, if (body.isEmpty()) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body))
        // Each header is a "Name: value" string split at the first ": ".
        headers.forEach { request.header(it.substringBefore(": "), it.substringAfter(": ")) }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    /**
     * The session cookie goes ahead of any extra headers.
     */
    private fun authed(path: String, method: String = "GET", body: String = "", vararg headers: String) =
        send(path, method, body, cookie, *headers)

    /**
     * Returns the Content-Type header and the body for destructuring; the body holds one part
     * named file with the given filename, framed by the fixed boundary with CRLF line ends.
     */
    private fun multipart(name: String, content: String): Array<String> {
        val boundary = "b0undary"
        return arrayOf(
            "Content-Type: multipart/form-data; boundary=$boundary",
            "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\n" +
                "Content-Type: application/octet-stream\r\n\r\n$content\r\n--$boundary--\r\n",
        )
    }

    /**
     * The target folder goes in the path query parameter, URL-encoded because names contain
     * non-ASCII characters.
     */
    private fun upload(route: String, dir: String, name: String, content: String): HttpResponse<String> {
        val (type, body) = multipart(name, content)
        return authed("$route?path=${enc(dir)}", "POST", body, type)
    }

    /**
     * Form encoding: spaces become + and non-ASCII characters become UTF-8 percent escapes.
     */
    private fun enc(text: String) = URLEncoder.encode(text, "UTF-8")

    @Test
    fun healthFaviconAndSecurityHeaders() {
        start()
        // Health needs no token yet still carries the security headers; the favicon answers 204
        // with no body.
        val health = send("/health")
        assertEquals("ok", health.body())
        assertEquals("DENY", health.headers().firstValue("X-Frame-Options").get())
        assertEquals("no-referrer", health.headers().firstValue("Referrer-Policy").get())
        assertEquals("nosniff", health.headers().firstValue("X-Content-Type-Options").get())
        assertEquals(204, send("/favicon.ico").statusCode())
    }

    @Test
    fun loginPageFormCookieAndLockOut() {
        start()
        // The next target is echoed into the login form's hidden value.
        val page = send("/login?next=/console").body()
        assertTrue(page.startsWith("<!doctype html>") && page.contains("<title>"))
        assertTrue(page.contains(".err{margin-top:10px;color:#e5484d;font-size:13px;display:none}"))
        assertTrue(page.contains("value=\"/console\""))

        // A wrong token gives 401 and a page without the rule that hides the error box.
        val wrong = send("/login", "POST", "token=nope&next=/console", "Content-Type: application/x-www-form-urlencoded")
        assertEquals(401, wrong.statusCode())
        assertFalse(wrong.body().contains("display:none"))

        // A protocol-relative next such as //evil.example would leave the site, so the redirect
        // falls back to /, and the cookie carries the token.
        val right = send("/login", "POST", "token=$token&next=//evil.example", "Content-Type: application/x-www-form-urlencoded")
        assertEquals(302, right.statusCode())
        assertEquals("/", right.headers().firstValue("Location").get())
        assertTrue(right.headers().firstValue("Set-Cookie").get().startsWith("${LocalServer.COOKIE_TOKEN}=$token;"))

        // Nine wrong tries in a row: eight get 401 and the ninth 429; afterwards even the right
        // token gets 429, so a correct answer does not lift the lock-out.
        val codes = (1..9).map { send("/login", "POST", "token=nope", "Content-Type: application/x-www-form-urlencoded").statusCode() }
        assertEquals(List(8) { 401 } + 429, codes)
        assertEquals(429, send("/login", "POST", "token=$token", "Content-Type: application/x-www-form-urlencoded").statusCode())
    }

    @Test
    fun tokenFromQueryHeaderBearerCookieOrAuthBody() {
        start()
        // The token is accepted from the query, an X-Token header, a Bearer Authorization header
        // or the cookie; none or a wrong one gives 401.
        assertEquals(401, send("/api/ping").statusCode())
        assertEquals(401, send("/api/ping?token=wrong").statusCode())
        assertEquals(200, send("/api/ping?token=$token").statusCode())
        assertEquals(200, send("/api/ping", headers = arrayOf("X-Token: $token")).statusCode())
        assertEquals(200, send("/api/ping", headers = arrayOf("Authorization: Bearer $token")).statusCode())
        assertEquals(200, authed("/api/ping").statusCode())

        // /api/auth takes the token in a JSON body and answers with a session cookie.
        val auth = send("/api/auth", "POST", """{"token":"$token"}""")
        assertEquals("""{"ok":true}""", auth.body())
        assertTrue(auth.headers().firstValue("Set-Cookie").isPresent)
        assertEquals(401, send("/api/auth", "POST", """{"token":"wrong"}""").statusCode())
    }

    @Test
    fun tokenLinkLandsInTheConsoleWithASessionCookie() {
        start()
        // A token in the address redirects to /console with a cookie lasting 30 × 86400 =
        // 2,592,000 seconds.
        val landing = send("/?token=$token")
        assertEquals(302, landing.statusCode())
        assertEquals("/console", landing.headers().firstValue("Location").get())
        assertTrue(landing.headers().firstValue("Set-Cookie").get().contains("Max-Age=${30 * 86400}"))

        val console = authed("/console")
        assertEquals(200, console.statusCode())
        // The console page must fetch /api/info and link to /manage.
        assertTrue(console.body().contains("fetch('/api/info')") && console.body().contains("href=\"/manage\""))
        assertEquals(200, authed("/console/index.html").statusCode())
        // Without a cookie the console redirects to login with next encoded, / becoming %2F.
        assertEquals("/login?next=%2Fconsole", send("/console").headers().firstValue("Location").get())
        // Without a token, the address shows the site's home page.
        assertTrue(send("/").body().contains("我的随身服务器"))
    }

    @Test
    fun siteFilesWithPolicyEtagCacheGzipAndRanges() {
        // PERFORMANCE gives a 3600-second cache and turns on gzip and conditional answers.
        start(PowerMode.PERFORMANCE)
        // Each line is 16 bytes, so the file is 200 × 16 = 3200 bytes.
        val css = File(root, "主页面/app.css").apply { writeText("body{color:red}\n".repeat(200)) }
        val page = send("/site/")
        assertTrue(page.body().contains("我的随身服务器"))
        // Site pages get a policy allowing 'unsafe-eval', and the HTML page itself has no
        // Cache-Control, unlike the CSS.
        assertTrue(page.headers().allValues("Content-Security-Policy").any { it.contains("'unsafe-eval'") })
        assertTrue(page.headers().firstValue("Cache-Control").isEmpty)

        val first = send("/site/app.css")
        val etag = first.headers().firstValue("ETag").get()
        // The ETag is length and last-modified time joined by a dash in quotes, e.g.
        // "3200-<mtime>"; a matching If-None-Match gets 304 in this mode.
        assertEquals("\"${css.length()}-${css.lastModified()}\"", etag)
        assertEquals("public, max-age=3600", first.headers().firstValue("Cache-Control").get())
        assertEquals(304, send("/site/app.css", headers = arrayOf("If-None-Match: $etag")).statusCode())
        assertEquals("gzip", send("/site/app.css", headers = arrayOf("Accept-Encoding: gzip")).headers().firstValue("Content-Encoding").get())
        // bytes=0-3 is inclusive, so four bytes come back: body.
        val range = send("/site/app.css", headers = arrayOf("Range: bytes=0-3"))
        assertEquals(206, range.statusCode())
        assertEquals("body", range.body())
        // A path climbing out of the site folder toward the config file gets 404, not the file.
        assertEquals(404, send("/site/../服务器配置.txt").statusCode())
    }

    @Test
    fun savingModeSendsNoCacheNo304AndNoGzip() {
        // SAVER sends no Cache-Control and no gzip, and though the ETag is still sent, a matching
        // If-None-Match gets a full 200.
        start(PowerMode.SAVER)
        File(root, "主页面/app.css").writeText("body{color:red}\n".repeat(200))
        val first = send("/site/app.css", headers = arrayOf("Accept-Encoding: gzip"))
        assertTrue(first.headers().firstValue("Cache-Control").isEmpty)
        assertTrue(first.headers().firstValue("Content-Encoding").isEmpty)
        val etag = first.headers().firstValue("ETag").get()
        assertEquals(200, send("/site/app.css", headers = arrayOf("If-None-Match: $etag")).statusCode())
    }

    @Test
    fun apiSiteReadsAndWritesTheHomePage() {
        start()
        // Writing through /api/site replaces the page /site/ then serves unchanged.
        assertEquals("""{"ok":true}""", authed("/api/site", "POST", """{"html":"<p>新首页</p>"}""").body())
        assertEquals("""{"html":"<p>新首页</p>"}""", authed("/api/site").body())
        assertEquals("<p>新首页</p>", send("/site/").body())
        // 2,000,001 bytes exceeds the body limit and gets 413; unauthenticated reads get 401.
        assertEquals(413, authed("/api/site", "POST", "x".repeat(2_000_001)).statusCode())
        assertEquals(401, send("/api/site").statusCode())
    }

    @Test
    fun managePageAndEverythingItCalls() {
        start()
        // The manage page lists files through /api/site/files.
        assertTrue(send("/manage").body().contains("/api/site/files?path="))
        assertEquals(200, authed("/api/site/mkdir", "POST", """{"path":"主页面/img"}""").statusCode())
        // A second mkdir of the same folder gives 409 and one under a missing parent gives 404, so
        // parents are not created.
        assertEquals(409, authed("/api/site/mkdir", "POST", """{"path":"主页面/img"}""").statusCode())
        assertEquals(404, authed("/api/site/mkdir", "POST", """{"path":"none/deeper"}""").statusCode())
        assertEquals(200, upload("/api/site/upload", "主页面/img", "a.png", "PNG").statusCode())
        assertEquals("PNG", File(root, "主页面/img/a.png").readText())

        // a.png is protected, then renamed to b.png; the listing still shows protected true, so
        // protection follows the rename.
        assertEquals(200, authed("/api/site/protect?path=${enc("主页面/img/a.png")}&on=1", "POST").statusCode())
        assertEquals(200, authed("/api/site/rename", "POST", """{"path":"主页面/img/a.png","name":"b.png"}""").statusCode())
        val listing = authed("/api/site/files?path=${enc("主页面/img")}").body()
        assertEquals("""[{"name":"b.png","dir":false,"size":3,"modified":${File(root, "主页面/img/b.png").lastModified()},"protected":true}]""", listing)
        // Protection is lifted first: the file-API test shows a forced delete of a folder holding
        // a protected file is refused.
        assertEquals(200, authed("/api/site/protect?path=${enc("主页面/img/b.png")}&on=0", "POST").statusCode())

        assertEquals(200, authed("/api/site/files?path=${enc("主页面/img")}&force=1", "DELETE").statusCode())
        assertFalse(File(root, "主页面/img").exists())
        // Even an empty path needs the token.
        assertEquals(401, send("/api/site/files?path=").statusCode())
    }

    @Test
    fun siteMkdirAndProtectRefuseCallsWithoutTheToken() {
        // Both routes must refuse before acting: no folder is created and the protection list
        // stays unchanged.
        val server = start()
        assertEquals(401, send("/api/site/mkdir", "POST", """{"path":"x"}""").statusCode())
        assertFalse(File(root, "x").exists())
        assertEquals(200, authed("/api/site/mkdir", "POST", """{"path":"x"}""").statusCode())
        assertEquals(401, send("/api/site/protect?path=x&on=1", "POST").statusCode())
        assertFalse(server.protection.isProtected("x"))
        // A Bearer header works on the same route the missing cookie failed on.
        assertEquals(200, send("/api/site/protect?path=x&on=1", "POST", "", "Authorization: Bearer $token").statusCode())
        assertTrue(server.protection.isProtected("x"))
    }

    @Test
    fun homePageCarriesOnlyTheSitePolicy() {
        start()
        // Every Content-Security-Policy value on the home page allows connect-src * and
        // 'unsafe-eval'.
        val policies = send("/").headers().allValues("Content-Security-Policy")
        assertTrue(policies.isNotEmpty() && policies.all { it.contains("connect-src *") && it.contains("'unsafe-eval'") })
    }

    @Test
    fun fileApiListsServesUploadsCreatesProtectsAndDeletes() {
        start()
        assertEquals(200, authed("/api/mkdir", "POST", """{"path":"docs"}""").statusCode())
        assertEquals(200, upload("/api/upload", "docs", "a.txt", "alpha").statusCode())
        // The second upload form: raw body with the name in the query; the reply reports the name
        // and size, beta being 4 bytes.
        assertEquals("""{"ok":true,"name":"b.txt","size":4}""", authed("/api/upload?path=docs&name=b.txt", "POST", "beta").body())
        assertTrue(authed("/api/files?path=docs").body().contains("\"name\":\"a.txt\""))
        assertEquals("alpha", authed("/files/docs/a.txt").body())
        val download = authed("/download/docs/b.txt")
        // A plain filename plus a UTF-8 filename* form, so non-ASCII names can be carried.
        assertEquals("attachment; filename=\"b.txt\"; filename*=UTF-8''b.txt", download.headers().firstValue("Content-Disposition").get())

        assertEquals(200, authed("/api/protect", "POST", """{"path":"docs/a.txt","on":true}""").statusCode())
        assertTrue(authed("/api/protect").body().contains("\"docs/a.txt\""))
        // With docs/a.txt protected both upload forms get 403 and the text stays alpha; deleting
        // the file, its folder or the default-protected 主页面/index.html is refused too.
        assertEquals(403, upload("/api/upload", "docs", "a.txt", "changed").statusCode())
        assertEquals(403, authed("/api/upload?path=docs&name=a.txt", "POST", "changed").statusCode())
        assertEquals("alpha", File(root, "docs/a.txt").readText())
        assertEquals(403, authed("/api/files?path=docs/a.txt&force=1", "DELETE").statusCode())
        assertEquals(403, authed("/api/files?path=docs&force=1", "DELETE").statusCode())
        assertEquals(403, authed("/api/files?path=${enc("主页面/index.html")}&force=1", "DELETE").statusCode())

        assertEquals(200, authed("/api/protect", "POST", """{"path":"docs/a.txt","on":false}""").statusCode())
        // Without force a non-empty folder gives 409; with force it is removed along with its
        // files.
        assertEquals(409, authed("/api/files?path=docs", "DELETE").statusCode())
        assertEquals("""{"ok":true}""", authed("/api/files?path=docs&force=1", "DELETE").body())
        assertFalse(File(root, "docs").exists())
        // A delete path escaping the root gets 403.
        assertEquals(403, authed("/api/files?path=../outside", "DELETE").statusCode())

        val info = authed("/api/info").body()
        // The info reply carries the URL from publicUrlProvider and the root's absolute path; the
        // body is the failure message.
        assertTrue(info, info.contains("\"publicUrl\":\"https://quick-1.trycloudflare.com\"") && info.contains("\"root\":\"${root.absolutePath}\""))
        assertEquals(401, send("/api/files").statusCode())
    }

    @Test
    fun selfHealBuildsTheWorkspaceUsesTheConfigAndRestoresWhatIsDeleted() {
        // Written before start so it is read at startup: 1-second self-check, 1 MB upload limit,
        // 2-day sessions.
        File(root, LocalServerConfig.FILE_NAME).writeText("自检间隔秒=1\n普通上传上限MB=1\n会话有效天数=2\n")
        start()
        for (path in listOf("主页面/index.html", "控制台/index.html") + TechDocs.FILES.map { "技术档案/${it.name}" }) {
            assertTrue(path, File(root, path).isFile)
        }
        // The default protection list, in order: the config file, both index pages and the 控制台 and
        // 技术档案 folders.
        assertEquals(
            """["服务器配置.txt","主页面/index.html","控制台/index.html","控制台","技术档案"]""",
            authed("/api/protect").body(),
        )
        // 2 days × 86400 = 172800 seconds of cookie lifetime, taken from the config.
        assertTrue(send("/?token=$token").headers().firstValue("Set-Cookie").get().contains("Max-Age=172800"))
        // 1 MB is 1,048,576 bytes, so one byte more gets 413 and leaves no file behind.
        assertEquals(413, authed("/api/upload?name=big.bin", "POST", "x".repeat(1024 * 1024 + 1)).statusCode())
        assertFalse(File(root, "big.bin").exists())
        File(root, "主页面/kept.bin").writeText("keep")
        // The site upload answers the same excess with 400 and leaves the existing kept.bin intact
        // rather than truncated.
        assertEquals(400, upload("/api/site/upload", "主页面", "kept.bin", "x".repeat(1024 * 1024 + 1)).statusCode())
        assertEquals("keep", File(root, "主页面/kept.bin").readText())

        File(root, "主页面/index.html").delete()
        File(root, "技术档案").deleteRecursively()
        // With a 1-second interval, 2.5 seconds allows a self-check run to rebuild the deleted
        // page and folder.
        Thread.sleep(2500)
        assertTrue(File(root, "主页面/index.html").isFile)
        // The rebuilt folder holds exactly one file for each TechDocs entry.
        assertEquals(TechDocs.FILES.size, File(root, "技术档案").list()!!.size)
    }

    @Test
    fun pathsAreNormalisedAndEscapesRefused() {
        val server = start()
        // Leading, trailing and doubled slashes and . segments are dropped, backslashes become
        // slashes, and a/../../b climbs above the root, giving null.
        assertEquals("a/b", server.normalizeSitePath("/a//./b/"))
        assertEquals("a/b", server.normalizeSitePath("a\\b"))
        assertNull(server.normalizeSitePath("a/../../b"))
        assertEquals("a/b", server.joinRelative("/a/", "b"))
        // Through the API an escaping path is refused with 400.
        assertEquals(400, authed("/api/files?path=${enc("../")}").statusCode())
        assertEquals(400, authed("/api/site/mkdir", "POST", """{"path":"../x"}""").statusCode())
    }
}
