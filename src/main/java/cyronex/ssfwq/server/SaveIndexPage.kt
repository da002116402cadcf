/*
 * Replaces the site's index.html with the request body, then replies with whether the write
 * succeeded.
 */
package cyronex.ssfwq.server

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readBuffer

import java.io.File

internal suspend fun saveIndexPage(server: LocalServer, context: RoutingContext) {
    val call = context.call
    // Returns without sending anything here when the call is not authorized.
    if (!server.authorized(call)) return
    // Uses UTF-8 when Content-Type names no charset; a malformed header becomes a 400 through
    // BadRequestException.
    val charset = try {
        call.request.contentCharset() ?: Charsets.UTF_8
    } catch (error: BadContentTypeFormatException) {
        throw BadRequestException("Illegal Content-Type format: ${call.request.headers["Content-Type"]}", cause = error)
    }
    val html = call.receive<ByteReadChannel>().readBuffer().readText(charset)
    // The limit counts decoded characters, not bytes, and is checked only after the whole body is
    // read.
    if (html.length > 2_000_000) {
        call.response.status(HttpStatusCode.PayloadTooLarge)
        call.respond(mapOf("error" to "内容太大"))
        return
    }
    // ensureSite runs before the write; any write failure is reported as ok=false rather than
    // thrown.
    server.ensureSite()
    val ok = runCatching { File(server.siteDir, "index.html").writeText(html) }.isSuccess
    call.respond(mapOf("ok" to ok))
}
