/*
 * Answers every request it handles with an empty 204 No Content response.
 */
package cyronex.ssfwq.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class NoContentHandler {
    suspend fun handle(context: RoutingContext) {
        context.call.respond(HttpStatusCode.NoContent)
    }
}
