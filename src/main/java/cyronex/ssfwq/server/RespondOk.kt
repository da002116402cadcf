/*
 * Replies to the call with the plain-text body "ok" and the default status.
 */
package cyronex.ssfwq.server

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun respondOk(context: RoutingContext) {
    context.call.respondText("ok", ContentType.Text.Plain)
}
