package cyronex.ssfwq.server

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import java.io.File
import cyronex.ssfwq.core.StorageManager

private suspend fun LocalServer.indexPage(context: RoutingContext) {
    // When authorized fails, this returns without sending anything itself.
    if (!authorized(context.call)) return
    ensureSite()
    // The path is fixed, so resolveInside is not needed.
    val file = File(siteDir, "index.html")
    // Fall back to the built-in home page when the file can't be read
    val html = runCatching { file.readText() }.getOrElse { StorageManager.DEFAULT_HOME }
    context.call.respondText(html, ContentType.Text.Html)
}
