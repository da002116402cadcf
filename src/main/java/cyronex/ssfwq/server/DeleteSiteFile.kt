/*
 * Handles a request to delete a file or directory under the server's site root. The path is
 * normalized and resolved inside rootDir, then checked for existence, protection and emptiness.
 * Each failed check answers with its own status and error text before anything is deleted.
 */
package cyronex.ssfwq.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.io.File
import cyronex.ssfwq.core.StorageManager

private suspend fun RoutingContext.deleteSiteFile(server: LocalServer) {
    server.allowSiteCors(call)
    // A missing path parameter becomes an empty string, and a null result from normalizeSitePath
    // means 400.
    val path = server.normalizeSitePath(call.request.queryParameters["path"].orEmpty())
        ?: return call.respond(HttpStatusCode.BadRequest, mapOf("error" to "路径不合法"))
    if (path.isEmpty()) return call.respond(HttpStatusCode.Forbidden, mapOf("error" to "没有权限删除该路径"))
    val file = StorageManager.resolveInside(server.rootDir, path)
        ?: return call.respond(HttpStatusCode.BadRequest, mapOf("error" to "路径不合法"))
    if (!file.exists()) {
        return call.respond(HttpStatusCode.NotFound, mapOf("error" to "文件或目录不存在"))
    }
    // Protected items, and directories holding one, stay even with force=1.
    if (server.protection.isProtected(path) || server.containsProtected(path)) {
        return call.respond(HttpStatusCode.Forbidden, mapOf("error" to "该项目受保护，请先取消保护再删除"))
    }
    // A non-empty directory is only removed when force=1 is given
    val force = call.request.queryParameters["force"] == "1"
    // listFiles() can return null, and the == true check treats that as empty, so such a directory
    // goes on to deletion.
    if (file.isDirectory && (file.listFiles()?.isNotEmpty() == true) && !force) {
        return call.respond(HttpStatusCode.Conflict, mapOf("error" to "目录不为空"))
    }
    // runCatching with getOrDefault(false) turns thrown exceptions into a failed result, so they
    // produce 400. deleteRecursively can still remove part of a tree before it returns false.
    val ok = runCatching { if (file.isDirectory) file.deleteRecursively() else file.delete() }
        .getOrDefault(false)
    if (!ok) return call.respond(HttpStatusCode.BadRequest, mapOf("error" to "删除失败，请检查存储权限"))
    call.respond(DeleteResult(true))
}
