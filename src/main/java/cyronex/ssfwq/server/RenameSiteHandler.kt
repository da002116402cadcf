/*
 * Renames a file or directory under the server root in place. The request body is read as text,
 * and the path and new name are taken from it as JSON fields. Each failed check sends an error map
 * and stops: a bad path or name gives 400, a missing source 404, an existing target 409 and a
 * failed rename 400. Success answers with ok set to true.
 */
package cyronex.ssfwq.server

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readBuffer

import java.io.File

import kotlin.text.Charsets

import cyronex.ssfwq.core.StorageManager

suspend fun RoutingContext.renameSite(server: LocalServer) {
    server.allowSiteCors(call)
    // A body that cannot be read is treated as empty
    val body = runCatching {
        val charset = try {
            // A Content-Type with no charset falls back to UTF-8.
            call.request.contentCharset() ?: Charsets.UTF_8
        } catch (e: BadContentTypeFormatException) {
            // This is thrown inside runCatching, so it becomes an empty body and the request then
            // fails the path check with 400.
            throw BadRequestException("Illegal Content-Type format: " + call.request.headers["Content-Type"], e)
        }
        call.receive<ByteReadChannel>().readBuffer().readText(charset)
    }.getOrElse { "" }
    val path = server.jsonField(body, "path") ?: ""
    val cleanPath = server.normalizeSitePath(path)
    val name = server.jsonField(body, "name") ?: ""
    // An empty path names the root, which is never renamed.
    if (cleanPath.isNullOrEmpty()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(mapOf("error" to "路径不合法"))
        return
    }
    if (!server.validSiteName(name)) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(mapOf("error" to "文件名不合法"))
        return
    }
    // A null here is answered the same way as an empty path.
    val source = StorageManager.resolveInside(server.rootDir, cleanPath)
    if (source == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(mapOf("error" to "路径不合法"))
        return
    }
    if (!source.exists()) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(mapOf("error" to "文件或目录不存在"))
        return
    }
    // The target shares the source's parent, so only the last segment changes: path "docs/a.txt"
    // with name "b.txt" gives "docs/b.txt".
    val target = File(source.parentFile, name)
    if (target.exists()) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(mapOf("error" to "同名文件已存在"))
        return
    }
    // renameTo reports most failures by returning false, and runCatching turns a thrown error into
    // false too.
    val ok = runCatching { source.renameTo(target) }.getOrElse { false }
    if (!ok) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(mapOf("error" to "改名失败，请检查存储权限"))
        return
    }
    call.respond(mapOf("ok" to true))
}
