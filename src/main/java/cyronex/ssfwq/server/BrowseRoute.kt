/*
 * Lists one directory under the server root: the "path" query is normalized, resolved inside
 * rootDir, and each child is answered as a SiteEntry with its size, timestamp and protection flag.
 */
package cyronex.ssfwq.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.io.File
import cyronex.ssfwq.core.StorageManager

internal class BrowseRoute(private val server: LocalServer) {
    suspend fun handle(context: RoutingContext) {
        server.allowSiteCors(context.call)
        // A missing "path" parameter becomes the empty string, and a null result means the path
        // was rejected.
        val rel = server.normalizeSitePath(context.call.request.queryParameters["path"].orEmpty())
        if (rel == null) {
            context.call.respond(HttpStatusCode.BadRequest, mapOf("error" to "路径不合法"))
            return
        }
        val dir = StorageManager.resolveInside(server.rootDir, rel)
        // A null resolution and a regular file both answer 404.
        if (dir == null || !dir.isDirectory) {
            context.call.respond(HttpStatusCode.NotFound, mapOf("error" to "目录不存在"))
            return
        }
        // Directories first, then by name.
        context.call.respond(
            dir.listFiles().orEmpty().sortedWith(compareByDescending<File> { it.isDirectory }.thenBy { it.name.lowercase() }).map { file ->
                SiteEntry(file.name, file.isDirectory, if (file.isFile) file.length() else 0L, file.lastModified(), server.protection.isProtected(server.joinRelative(rel, file.name)))
            }
        )
    }
}
