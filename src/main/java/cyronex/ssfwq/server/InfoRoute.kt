/*
 * Builds one InfoDto snapshot of the server's settings, root path, address providers and entry
 * count, reading the shared LocalServer state anew on each authorized request.
 */
package cyronex.ssfwq.server

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.io.File
import cyronex.ssfwq.core.StorageManager

/** ---------- 信息（需 Token） ---------- */
class InfoRoute(private val server: LocalServer) {

    suspend operator fun invoke(ctx: RoutingContext) {
        // Returns as soon as authorized reports false, and this handler sends no response of its
        // own in that case.
        if (!server.authorized(ctx.call)) return

        // entries is the size of the root listing for an empty relative path, and homeFile falls
        // back to siteDir/index.html when resolveIndex returns null.
        val dto = InfoDto(
            name = "PocketServer",
            version = LocalServer.VERSION,
            root = server.rootDir.absolutePath,
            lanAddress = server.lanAddressProvider(),
            publicUrl = server.publicUrlProvider(),
            entries = StorageManager.listIn(server.rootDir, "").size,
            tokenRequired = server.requireToken,
            homeFile = (server.resolveIndex(server.siteDir) ?: File(server.siteDir, "index.html")).absolutePath,
            powerMode = server.powerMode.key,
            gzip = server.gzip,
            cacheSeconds = server.cacheSeconds,
            conditional = server.conditional,
            bufferSize = server.tuning.bufferBytes
        )
        ctx.call.respond(dto)
    }
}
