/*
 * Serves the console. A caller that fails tokenMatches is redirected to login, with next pointing
 * back to /console. Otherwise the console's index file is served under no-store and a same-origin
 * Content-Security-Policy, falling back to webHtml or barePage. The private extension below serves
 * single files from consoleDir: it joins the path segments, resolves them through
 * StorageManager.resolveInside, and maps directories to their index, answering with JSON 401 or
 * 404 errors.
 */
package cyronex.ssfwq.server

import io.ktor.http.ContentType
import io.ktor.server.response.header
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import cyronex.ssfwq.core.StorageManager

internal class ConsoleRoute(private val server: LocalServer) {
    suspend fun handle(context: RoutingContext) {
        context.call.response.header("Cache-Control", "no-store")
        if (!server.tokenMatches(context.call)) {
            // The next value is the URL-encoded form of /console, so a successful login returns
            // here.
            context.call.respondRedirect("/login?next=%2Fconsole")
            return
        }

        server.ensureConsole()
        val index = server.resolveIndex(server.consoleDir)
        // Headers are set before responding because the body follows them. The policy allows
        // inline scripts and styles but keeps loads and connections to this origin and forbids
        // framing.
        context.call.response.header(
            "Content-Security-Policy",
            "default-src 'self'; " +
                "script-src 'self' 'unsafe-inline'; " +
                "style-src 'self' 'unsafe-inline'; " +
                "img-src 'self' data: blob:; " +
                "media-src 'self' blob:; " +
                "connect-src 'self'; " +
                "font-src 'self' data:; " +
                "object-src 'none'; " +
                "base-uri 'none'; " +
                "form-action 'self'; " +
                "frame-ancestors 'none'"
        )
        if (index != null) {
            server.respondFileSmart(context.call, index, false)
        } else {
            // A webHtml that is empty or only whitespace counts as absent, so barePage is used.
            val html =
                server.webHtml.takeUnless { it.isBlank() }
                    ?: server.barePage()
            context.call.respondText(html, ContentType.Text.Html)
        }
    }
}

private suspend fun LocalServer.consoleFile(context: RoutingContext) {//private 私有，只能在这个文件 / 类内部使用 | suspend 可挂起函数，支持异步
    if (!tokenMatches(context.call)) {//!tokenMatches(...) 返回true（校验不通过）| context.call 就是当前这次 HTTP 请求本身
        context.call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "未通过身份验证"))
        return//把{"error" to "未通过身份验证"}回给前端
    }
    //context.call → 这次请求本身
    //.parameters → 请求路径里带的参数（比如 {path...}）
    //.getAll("path") → 拿出 path 这个占位符带来的内容
    //?.joinToString("/") ?: "" → 多段路径拼成：xxx/yyy/zzz，没有就空字符串
    val path = context.call.parameters.getAll("path")?.joinToString("/") ?: ""
    // A null result here ends up in the same 404 as a path that does not exist.
    val file = StorageManager.resolveInside(consoleDir, path)

    //下面这段是用if表达式
    val target = if (file != null) {//解释：检查文件是否存在，即file是否有值
        if (file.isDirectory) {//如果是文件夹，寻找其中的索引文件
            // A directory with no index gives null, so it also gets a 404 instead of a listing.
            resolveIndex(file)
        } else if (file.isFile) {//如果是文件，输出这个页面
            file
        } else {//啥也不是，那就是null
            null
        }
    } else {
        null
    }
    if (target == null) {
        context.call.respond(HttpStatusCode.NotFound, mapOf("error" to "文件不存在"))//返回状态码，真正发回前端
        return
    }
    context.call.response.header("Cache-Control", "no-store")//告诉浏览器不要缓存文件
    context.call.response.header(
        "Content-Security-Policy",
        "default-src 'self'; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; media-src 'self' blob:; connect-src 'self'; font-src 'self' data:; object-src 'none'; base-uri 'none'; form-action 'self'; frame-ancestors 'none'",
    )
    //安全设置：只能访问自己域、禁止iframe、禁止外部脚本
    respondFileSmart(context.call, target, false)

}
