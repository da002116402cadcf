/*
 * Sends the server's protection list, wrapped in ProtectList, to authorized callers, and sends
 * nothing itself otherwise.
 */
package cyronex.ssfwq.server

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** ---------- 查看保护名单（需 Token） ---------- */
class ProtectListRoute(private val server: LocalServer) {

    suspend operator fun invoke(ctx: RoutingContext) {
        if (!server.authorized(ctx.call)) return
        ctx.call.respond(ProtectList(server.protection.list()))
    }
}
