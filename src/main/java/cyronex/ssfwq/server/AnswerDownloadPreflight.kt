/*
 * Answers a download preflight request by running allowReadCors on the call, then replying 204
 * with no body.
 */
package cyronex.ssfwq.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun LocalServer.answerDownloadPreflight(context: RoutingContext) {
    val call = context.call
    allowReadCors(call)
    call.respond(HttpStatusCode.NoContent)
}
