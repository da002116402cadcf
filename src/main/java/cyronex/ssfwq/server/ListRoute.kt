/*
 * Lists a directory under the server root named by the path query parameter, and replies 404 with
 * an error map when that path cannot be used.
 */
package cyronex.ssfwq.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import cyronex.ssfwq.core.StorageManager

/** ---------- 列目录（需 Token） ---------- */
class ListRoute(private val server: LocalServer) {

    suspend operator fun invoke(ctx: RoutingContext) {
        if (!server.authorized(ctx.call)) return

        // A missing parameter becomes an empty string instead of null.
        val rel = ctx.call.request.queryParameters["path"].orEmpty()
        val dir = StorageManager.resolveInside(server.rootDir, rel)

        // A null from resolveInside and a path that is not a directory both get the same 404.
        if (dir == null || !dir.isDirectory) {
            return ctx.call.respond(
                HttpStatusCode.NotFound,
                mapOf("error" to "目录不存在")
            )
        }
        val list = StorageManager.listIn(server.rootDir, rel)   // List<Entry>
        ctx.call.respond(list)
    }
}
