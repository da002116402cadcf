/*
 * Appends fixed security headers: no MIME sniffing, no referrer, no framing, an isolated opener,
 * and blocked geolocation, camera, microphone, USB and payment.
 */
package cyronex.ssfwq.server

import io.ktor.server.application.PipelineCall

internal fun addSecurityHeaders(call: PipelineCall) {
    with(call.response.headers) {
        append("X-Content-Type-Options", "nosniff")
        append("Referrer-Policy", "no-referrer")
        append("X-Frame-Options", "DENY")
        append("Cross-Origin-Opener-Policy", "same-origin")
        append("Permissions-Policy", "geolocation=(), camera=(), microphone=(), usb=(), payment=()")
    }
}
