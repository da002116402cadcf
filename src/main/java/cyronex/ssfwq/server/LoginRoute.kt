/*
 * Checks a submitted login token with a per-address failure limit. A successful login clears the
 * address's record, issues a session cookie and redirects to a sanitized next target. A failure
 * re-renders the gate page with 401 and counts toward a one-minute lockout that returns 429.
 */
package cyronex.ssfwq.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.plugins.origin
import io.ktor.server.request.receive
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import java.security.MessageDigest

internal class LoginRoute(private val server: LocalServer) {
    suspend fun handle(context: RoutingContext) {
        val call = context.call
        val ip = call.request.origin.remoteHost
        val now = System.currentTimeMillis()
        // An entry is created on the first request from an address and removed only on success.
        val state = server.loginAttempts.getOrPut(ip) { LocalServer.Attempt() }
        // Requests during the block return early, so they are not counted as failures.
        if (now < state.blockedUntil) {
            call.respondText(
                LocalServer.gatePage("/", true),
                ContentType.Text.Html,
                HttpStatusCode.TooManyRequests
            )
            return
        }

        // A body that cannot be read as form parameters becomes null, giving an empty token and a
        // default next.
        val p = runCatching { call.receive<Parameters>() }.getOrNull()
        val next = server.safeNext(p?.get("next"))
        val typed = server.normalizeToken(p?.get("token").orEmpty())
        // When requireToken is false every request passes. Otherwise an empty entry never matches,
        // and isEqual compares bytes in time that does not depend on where they differ.
        val ok = !server.requireToken || (typed.isNotEmpty() && MessageDigest.isEqual(
            typed.toByteArray(Charsets.UTF_8),
            server.token.toByteArray(Charsets.UTF_8)
        ))
        if (ok) {
            server.loginAttempts.remove(ip)
            server.issueSessionCookie(call)
            call.respondRedirect(next)
        } else {
            // After 8 failed attempts the address is locked out for a minute.
            state.failures += 1
            if (state.failures >= 8) {
                // The counter resets, so once the minute passes another 8 failures are needed for
                // the next block.
                state.failures = 0
                state.blockedUntil = now + 60_000
            }
            call.respondText(
                LocalServer.gatePage(next, true),
                ContentType.Text.Html,
                HttpStatusCode.Unauthorized
            )
        }
    }
}
