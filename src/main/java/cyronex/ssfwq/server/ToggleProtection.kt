/*
 * Toggles protection for one path under the site root: after CORS headers and the authorization
 * check, the path is normalized and resolved, and invalid, blank, outside-root, root and missing
 * targets get an error status; otherwise the flag is stored and echoed back.
 */
package cyronex.ssfwq.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import cyronex.ssfwq.core.StorageManager

// ===================== 切换路径的保护状态 =====================

suspend fun LocalServer.toggleProtection(context: RoutingContext) {
    allowSiteCors(context.call)
    if (!authorized(context.call)) return
    // A missing path parameter is treated as an empty string rather than failing here.
    val raw = context.call.request.queryParameters["path"] ?: ""
    val safe = normalizeSitePath(raw)
    if (safe == null) {
        context.call.response.status(HttpStatusCode.BadRequest)
        context.call.respond(mapOf("error" to "路径不合法"))
        return
    }
    if (safe.isBlank()) {
        context.call.response.status(HttpStatusCode.BadRequest)
        context.call.respond(mapOf("error" to "路径不能为空"))
        return
    }
    // 校验路径在根目录内，且不能是根目录本身
    val target = StorageManager.resolveInside(rootDir, safe)
    if (target == null || target == rootDir.canonicalFile) {
        context.call.response.status(HttpStatusCode.Forbidden)
        context.call.respond(mapOf("error" to "没有权限保护该路径"))
        return
    }
    if (!target.exists()) {
        context.call.response.status(HttpStatusCode.NotFound)
        context.call.respond(mapOf("error" to "文件或目录不存在"))
        return
    }
    // 除 on=0 外均视为开启保护
    val on = context.call.request.queryParameters["on"] != "0"
    // The flag is keyed by the normalized relative path, not by the resolved file.
    protection.set(safe, on)
    // The first field is always true here, since every failure has already returned.
    context.call.respond(ProtectResult(true, on))
}
