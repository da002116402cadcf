/*
 * Serves a file under rootDir as a download. The path segments are resolved inside rootDir, and
 * anything that is not a regular file gets a 404. A match is sent as an attachment with a
 * sandboxing CSP and no-store caching.
 */
package cyronex.ssfwq.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import cyronex.ssfwq.core.StorageManager

internal suspend fun LocalServer.downloadFile(context: RoutingContext) {
    val call = context.call
    allowReadCors(call)
    // Segments a and b.txt become "a/b.txt"; no segments give an empty path.
    val path = call.parameters.getAll("path")?.joinToString("/") ?: ""
    val file = StorageManager.resolveInside(rootDir, path)
    if (file == null || !file.isFile) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(mapOf("error" to "文件不存在"))
        return
    }
    call.response.header("Content-Disposition", attachmentDisposition(file.name))
    call.response.header("Content-Security-Policy", "sandbox; default-src 'none'; img-src * data: blob:; media-src * data: blob:; style-src * 'unsafe-inline'; font-src * data:; base-uri 'none'; form-action 'none'")
    call.response.header("Cache-Control", "no-store")
    respondFileSmart(call, file, false)
}
