/*
 * Two request handlers create a directory under rootDir and reply with MkdirResult. The extension
 * function reads a JSON body path, normalizes it, validates each segment and resolves it inside
 * rootDir. It answers 404 when the immediate parent is missing and 409 when the target exists,
 * then calls mkdirs. MkdirHandler builds the target from the path and name query parameters. Both
 * stop when authorized returns false.
 */
package cyronex.ssfwq.server

import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import cyronex.ssfwq.core.StorageManager
import io.ktor.http.HttpStatusCode
import java.io.File

/**
 * 创建文件夹。
 * body：{"path":"parent/newdir"}（path 为要创建的目录路径，相对 rootDir）。返回 MkdirResult。
 * 规则：名称校验；上级目录必须存在；目录已存在时返回冲突。
 */
suspend fun LocalServer.handleMkdir(ctx: RoutingContext) {
    allowSiteCors(ctx.call)
    if (!authorized(ctx.call)) return
    // A failed read becomes an empty body instead of propagating the exception.
    val body = runCatching { ctx.call.receiveText() }.getOrDefault("")
    val rel = normalizeSitePath(jsonField(body, "path").orEmpty())
    if (rel == null) {
        ctx.call.respond(HttpStatusCode.BadRequest, mapOf("error" to "路径不合法")); return
    }
    // Each slash-separated segment must pass validSiteName, so "a/b" checks "a" and "b".
    if (rel.isBlank() || !rel.split('/').all { validSiteName(it) }) {
        ctx.call.respond(HttpStatusCode.BadRequest, mapOf("error" to "目录名不合法")); return
    }
    val target = StorageManager.resolveInside(rootDir, rel)
    if (target == null) {
        ctx.call.respond(HttpStatusCode.BadRequest, mapOf("error" to "路径不合法")); return
    }
    val parent = target.parentFile
    // With "a/b/c", a missing "a/b" gives 404 even though mkdirs could create it.
    if (parent == null || !parent.isDirectory) {
        ctx.call.respond(HttpStatusCode.NotFound, mapOf("error" to "上级目录不存在")); return
    }
    if (target.exists()) {
        ctx.call.respond(HttpStatusCode.Conflict, mapOf("error" to "目录已存在")); return
    }
    val ok = target.mkdirs()
    ctx.call.respond(MkdirResult(ok, rel))
}

internal class MkdirHandler(private val server: LocalServer) {
    suspend fun handle(context: RoutingContext) {
        if (!server.authorized(context.call)) return
        val relDir = context.call.request.queryParameters["path"] ?: ""
        val name = context.call.request.queryParameters["name"]
        if (!server.validName(name)) {
            context.call.respond(HttpStatusCode.BadRequest, mapOf("error" to "文件名不合法"))
            return
        }
        val safeName = name!!
        val parent = StorageManager.resolveInside(server.rootDir, relDir)
        if (parent == null || !parent.isDirectory) {
            context.call.respond(HttpStatusCode.NotFound, mapOf("error" to "目录不存在"))
            return
        }
        // mkdirs returns false for an existing directory, so created is false rather than a
        // conflict response.
        val created = File(parent, safeName).mkdirs()
        // An empty relDir yields just the name, so "" and "x" give "x", while "docs" gives
        // "docs/x".
        context.call.respond(MkdirResult(created, if (relDir.isEmpty()) safeName else "$relDir/$safeName"))
    }
}
