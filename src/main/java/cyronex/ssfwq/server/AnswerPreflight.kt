/*
 * Answers a CORS preflight by setting the site CORS headers first, then replying with an empty
 * 204.
 */
package cyronex.ssfwq.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun answerPreflight(server: LocalServer, context: RoutingContext) {
    server.allowSiteCors(context.call)
    context.call.respond(HttpStatusCode.NoContent)
}
