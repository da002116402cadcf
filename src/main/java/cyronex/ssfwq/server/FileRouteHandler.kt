/*
 * Serves a stored file: it sets read CORS headers, checks authorization, resolves the joined path
 * segments under the server root, and answers 404 when nothing resolves or the target is not a
 * regular file.
 */
package cyronex.ssfwq.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.io.File
import cyronex.ssfwq.core.StorageManager

internal class FileRouteHandler(private val server: LocalServer) {
    suspend fun handle(context: RoutingContext) {
        server.allowReadCors(context.call)
        if (!server.authorized(context.call)) return
        val rel = context.call.parameters.getAll("path")?.joinToString("/") ?: ""
        val target = StorageManager.resolveInside(server.rootDir, rel)
        if (target == null || !target.isFile) {
            context.call.respond(HttpStatusCode.NotFound, mapOf("error" to "文件不存在"))
            return
        }
        // The sandboxed policy blocks scripts and forms in the served file while still allowing
        // images, media, styles and fonts.
        context.call.response.header(
            "Content-Security-Policy",
            "sandbox; default-src 'none'; img-src * data: blob:; media-src * data: blob:; style-src * 'unsafe-inline'; font-src * data:; base-uri 'none'; form-action 'none'"
        )
        server.respondFileSmart(context.call, target, false)
    }
}
