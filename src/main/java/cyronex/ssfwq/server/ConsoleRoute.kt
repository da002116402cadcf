package cyronex.ssfwq.server

import io.ktor.http.ContentType
import io.ktor.server.response.header
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal class ConsoleRoute(private val server: LocalServer) {
    suspend fun handle(context: RoutingContext) {
        context.call.response.header("Cache-Control", "no-store")
        // %2F is an encoded slash, so next is /console after login.
        if (!server.tokenMatches(context.call)) {
            context.call.respondRedirect("/login?next=%2Fconsole")
            return
        }

        server.ensureConsole()
        val index = server.resolveIndex(server.consoleDir)
        // This policy is stricter than the site's: every source is same-origin, eval is refused
        // and forms may only submit to this server.
        context.call.response.header(
            "Content-Security-Policy",
            "default-src 'self'; " +
                "script-src 'self' 'unsafe-inline'; " +
                "style-src 'self' 'unsafe-inline'; " +
                "img-src 'self' data: blob:; " +
                "media-src 'self' blob:; " +
                "connect-src 'self'; " +
                "font-src 'self' data:; " +
                "object-src 'none'; " +
                "base-uri 'none'; " +
                "form-action 'self'; " +
                "frame-ancestors 'none'"
        )
        if (index != null) {
            server.respondFileSmart(context.call, index, false)
        } else {
            // A blank webHtml counts as absent and falls back to barePage().
            val html =
                server.webHtml.takeUnless { it.isBlank() }
                    ?: server.barePage()
            context.call.respondText(html, ContentType.Text.Html)
        }
    }
}
