/*
 * Handles a request to delete a file or directory under the server root, checking authorization,
 * path containment, existence and protection status in that order before touching disk. Non-empty
 * directories are removed recursively only with force=1, and the outcome is reported as a
 * DeleteResult.
 */
package cyronex.ssfwq.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import cyronex.ssfwq.core.StorageManager

/** 不能删除"受保护"的项目，也不能删除包含"受保护"项目的目录。 */
suspend fun LocalServer.deletePath(context: RoutingContext): Unit = with(context) {
    if (!authorized(call)) return
    val rel = call.request.queryParameters["path"] ?: ""
    if (rel.isBlank()) {
        call.respond(HttpStatusCode.BadRequest, mapOf("error" to "路径不能为空"))
        return
    }
    val target = StorageManager.resolveInside(rootDir, rel)
    // A null resolution or the root itself is refused, so the root directory is never deleted
    // here.
    if (target == null || target == rootDir.canonicalFile) {
        call.respond(HttpStatusCode.Forbidden, mapOf("error" to "没有权限删除该路径"))
        return
    }
    if (!target.exists()) {
        call.respond(HttpStatusCode.NotFound, mapOf("error" to "文件或目录不存在"))
        return
    }

    // Builds the protection key with forward slashes and no edge slashes, e.g. root /data and
    // target /data/a/b give "a/b".
    val relKey = target.canonicalFile.relativeTo(rootDir.canonicalFile).invariantSeparatorsPath.trim('/')
    // 防护：受保护项目不可删除（自身或包含受保护项目的目录）。
    if (protection.isProtected(relKey)) {
        call.respond(HttpStatusCode.Forbidden, mapOf("error" to "该项目受保护，请先取消保护再删除"))
        return
    }
    if (target.isDirectory && containsProtected(relKey)) {
        call.respond(HttpStatusCode.Forbidden, mapOf("error" to "该目录内有受保护的项目，请先取消保护再删除"))
        return
    }

    // 非空目录需 force=1 才级联删除。
    val force = call.request.queryParameters["force"] == "1"
    // A null listFiles result counts as empty.
    if (target.isDirectory && !target.listFiles().isNullOrEmpty() && !force) {
        call.respond(HttpStatusCode.Conflict, mapOf("error" to "目录不为空"))
        return
    }
    val ok = if (target.isDirectory && !target.listFiles().isNullOrEmpty()) {
        // 非空目录 + force=1 —— 级联删除
        runCatching { target.deleteRecursively() }.getOrElse { false }
    } else {
        target.delete()
    }
    call.respond(DeleteResult(ok))
}
