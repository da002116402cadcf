/*
 * Checks a login token against the server's token and issues a session cookie on a match; when no
 * token is required, every request succeeds at once. Failures are counted per remote host in the
 * server's shared loginAttempts map, which can refuse a request before any comparison is made.
 */
package cyronex.ssfwq.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.origin
import io.ktor.server.request.receiveText
import io.ktor.server.routing.RoutingContext
import io.ktor.server.response.respond
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import java.security.MessageDigest

import kotlin.text.Charsets

internal class LoginHandler(
    private val server: LocalServer,
) {
    suspend fun handle(context: RoutingContext) {
        if (!server.requireToken) {
            context.call.respond(mapOf("ok" to true))
            return
        }
        // An unreadable body becomes empty, and invalid JSON or a missing token field gives null,
        // so the later sources are tried.
        val body = runCatching { context.call.receiveText() }.getOrDefault("")
        val bodyToken = runCatching {
            Json.parseToJsonElement(body).jsonObject["token"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()
        // The token may come from the JSON body, the query string or the X-Token header, in that order.
        val provided = bodyToken ?: context.call.request.queryParameters["token"] ?: context.call.request.headers[LocalServer.TOKEN_HEADER] ?: ""
        val candidate = server.normalizeToken(provided)
        val ip = context.call.request.origin.remoteHost
        val now = System.currentTimeMillis()
        val attempt = server.loginAttempts.getOrPut(ip) { LocalServer.Attempt() }
        // A correct token still gets 429 while the block lasts.
        if (now < attempt.blockedUntil) {
            context.call.response.status(HttpStatusCode.TooManyRequests)
            context.call.respond(mapOf("ok" to false))
            return
        }
        // An empty token never matches, and isEqual compares the byte arrays without stopping at
        // the first difference.
        val ok = candidate.isNotEmpty() && MessageDigest.isEqual(candidate.toByteArray(Charsets.UTF_8), server.token.toByteArray(Charsets.UTF_8))
        if (!ok) {
            // After 8 failed attempts the remote host is blocked for a minute.
            attempt.failures += 1
            if (attempt.failures >= 8) {
                // Resetting the count gives the host eight fresh tries once the block ends.
                attempt.failures = 0
                attempt.blockedUntil = now + 60_000
            }
            context.call.response.status(HttpStatusCode.Unauthorized)
            context.call.respond(mapOf("ok" to false))
            return
        }
        server.loginAttempts.remove(ip)
        server.issueSessionCookie(context.call)
        context.call.respond(mapOf("ok" to true))
    }
}
