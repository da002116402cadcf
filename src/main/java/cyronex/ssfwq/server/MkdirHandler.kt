package cyronex.ssfwq.server

import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import cyronex.ssfwq.core.StorageManager

/**
 * 创建文件夹。
 * body：{"path":"parent/newdir"}（path 为要创建的目录路径，相对 rootDir）。返回 MkdirResult。
 * 规则：名称校验；上级目录必须存在；目录已存在时返回冲突。
 */
private suspend fun LocalServer.handleMkdir(ctx: RoutingContext) {
    ctx.call.allowSiteCors()
    // An unreadable body is treated as empty and left to the path checks below, rather than
    // throwing.
    val body = runCatching { ctx.call.receiveText() }.getOrDefault("")
    val rel = normalizeSitePath(jsonField(body, "path").orEmpty())
    if (rel == null) {
        ctx.call.respond(io.ktor.http.HttpStatusCode.BadRequest, mapOf("error" to "路径不合法")); return
    }
    // A blank path would name the root itself, so it is rejected.
    if (rel.isBlank() || !rel.split('/').all { validSiteName(it) }) {
        ctx.call.respond(io.ktor.http.HttpStatusCode.BadRequest, mapOf("error" to "目录名不合法")); return
    }
    val target = StorageManager.resolveInside(rootDir, rel)
    if (target == null) {
        ctx.call.respond(io.ktor.http.HttpStatusCode.BadRequest, mapOf("error" to "路径不合法")); return
    }
    val parent = target.parentFile
    // mkdirs would also create missing ancestors, so this check keeps creation to a single new
    // level.
    if (parent == null || !parent.isDirectory) {
        ctx.call.respond(io.ktor.http.HttpStatusCode.NotFound, mapOf("error" to "上级目录不存在")); return
    }
    if (target.exists()) {
        ctx.call.respond(io.ktor.http.HttpStatusCode.Conflict, mapOf("error" to "目录已存在")); return
    }
    val ok = target.mkdirs()
    ctx.call.respond(MkdirResult(ok, rel))
}
