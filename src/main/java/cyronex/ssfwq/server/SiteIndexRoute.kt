/*
 * Serves the public site root. When tokens are required and the request already carries a valid
 * one, it gets a session cookie and is sent to /console. Everyone else gets siteDir's index or
 * StorageManager.DEFAULT_HOME. This happens under a looser policy than the console's, which allows
 * eval and any-origin images, media, fonts and connections.
 */
package cyronex.ssfwq.server

import io.ktor.http.ContentType
import io.ktor.server.response.header
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import cyronex.ssfwq.core.StorageManager

internal class SiteIndexRoute(private val server: LocalServer) {
    suspend fun handle(context: RoutingContext) {
        context.call.response.header("Cache-Control", "no-store")
        // With requireToken false this branch never runs, so the site is always served.
        if (server.requireToken && server.tokenMatches(context.call)) {
            server.issueSessionCookie(context.call)
            context.call.respondRedirect("/console")
            return
        }

        server.ensureSite()
        val index = server.resolveIndex(server.siteDir)
        context.call.response.header(
            "Content-Security-Policy",
            "default-src 'self' data: blob:; " +
                "script-src 'self' 'unsafe-inline' 'unsafe-eval'; " +
                "style-src 'self' 'unsafe-inline'; " +
                "img-src * data: blob:; " +
                "media-src * data: blob:; " +
                "font-src * data:; " +
                "connect-src *; " +
                "object-src 'none'; " +
                "base-uri 'none'; " +
                "frame-ancestors 'none'"
        )
        if (index != null) {
            server.respondFileSmart(context.call, index, false)
        } else {
            // Used when resolveIndex finds no index file in siteDir.
            context.call.respondText(StorageManager.DEFAULT_HOME, ContentType.Text.Html)
        }
    }
}
