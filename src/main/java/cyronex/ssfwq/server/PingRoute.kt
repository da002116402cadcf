/*
 * Lets an authorized client check that the server is reachable, replying ok with the current epoch
 * milliseconds.
 */
package cyronex.ssfwq.server

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** ---------- 路由 Ping（需 Token） ---------- */
class PingRoute(private val server: LocalServer) {

    suspend operator fun invoke(ctx: RoutingContext) {
        if (!server.authorized(ctx.call)) return
        ctx.call.respond(mapOf("ok" to true, "time" to System.currentTimeMillis()))
    }
}
