/*
 * Serves a file from the site directory for the route's path: segments are joined, resolved within
 * siteDir, directories are mapped to an index via resolveIndex, and unresolved paths get a 404
 * error map; found files get a Content-Security-Policy header, then respondFileSmart sends them.
 */
package cyronex.ssfwq.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import cyronex.ssfwq.core.StorageManager

private suspend fun LocalServer.siteFile(context: RoutingContext) {
    // An absent path parameter becomes an empty path.
    val path = context.call.parameters.getAll("path")?.joinToString("/") ?: ""
    val file = StorageManager.resolveInside(siteDir, path)
    // Target stays null when resolveInside returns null or the path is neither directory nor
    // regular file.
    val target = file?.let {
        when {
            it.isDirectory -> resolveIndex(it)
            it.isFile -> it
            else -> null
        }
    }
    if (target == null) {
        context.call.respond(HttpStatusCode.NotFound, mapOf("error" to "文件不存在"))
        return
    }
    // The header is set before respondFileSmart so it goes out with the response.
    context.call.response.header(
        "Content-Security-Policy",
        "default-src 'self' data: blob:; script-src 'self' 'unsafe-inline' 'unsafe-eval'; style-src 'self' 'unsafe-inline'; img-src * data: blob:; media-src * data: blob:; font-src * data:; connect-src *; object-src 'none'; base-uri 'none'; frame-ancestors 'none'",
    )
    respondFileSmart(context.call, target)
}
