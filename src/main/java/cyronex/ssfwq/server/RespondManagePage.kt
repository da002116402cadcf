/*
 * Serves the fixed management HTML page held in LocalServer.MANAGE_PAGE.
 */
package cyronex.ssfwq.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun respondManagePage(context: RoutingContext) {
    // no-store stops browsers and proxies from caching the page, so every load fetches it again.
    context.call.response.header(HttpHeaders.CacheControl, "no-store")
    context.call.respondText(LocalServer.MANAGE_PAGE, ContentType.Text.Html)
}
