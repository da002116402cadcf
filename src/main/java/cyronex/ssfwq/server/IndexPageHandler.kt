/*
 * Renders the gate HTML page, passing along the "next" query parameter after it goes through
 * safeNext.
 */
package cyronex.ssfwq.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal class IndexPageHandler(private val server: LocalServer) {
    suspend fun handle(context: RoutingContext) {
        // no-store keeps the page out of caches, so each visit fetches it fresh.
        context.call.response.header(HttpHeaders.CacheControl, "no-store")
        val next = server.safeNext(context.call.request.queryParameters["next"])
        context.call.respondText(LocalServer.gatePage(next), ContentType.Text.Html)
    }
}
