/*
 * Turns protection on or off for one path under rootDir, for authorized calls only. The path has
 * its slashes trimmed and must be non-empty, resolve inside rootDir, not be the root itself, and
 * exist before protection.set stores it under that trimmed path.
 */
package cyronex.ssfwq.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import cyronex.ssfwq.core.StorageManager

internal suspend fun LocalServer.setProtection(context: RoutingContext) {
    val call = context.call
    if (!authorized(call)) return
    val path = (call.request.queryParameters["path"] ?: "").trim('/')
    if (path.isBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(mapOf("error" to "路径不能为空"))
        return
    }
    val file = StorageManager.resolveInside(rootDir, path)
    if (file == null || file == rootDir.canonicalFile) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(mapOf("error" to "没有权限保护该路径"))
        return
    }
    if (!file.exists()) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(mapOf("error" to "文件或目录不存在"))
        return
    }
    // Any value except "0" turns protection on, and so does a missing on parameter.
    val on = call.request.queryParameters["on"] != "0"
    protection.set(path, on)
    call.respond(ProtectResult(true, on))
}
