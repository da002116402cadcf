package cyronex.ssfwq.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.io.File
import cyronex.ssfwq.core.StorageManager

internal class MkdirHandler(private val server: LocalServer) {
    suspend fun handle(context: RoutingContext) {
        if (!server.authorized(context.call)) return
        // A missing path means the root directory.
        val relDir = context.call.request.queryParameters["path"] ?: ""
        val name = context.call.request.queryParameters["name"]
        if (!server.validName(name)) {
            context.call.respond(HttpStatusCode.BadRequest, mapOf("error" to "文件名不合法"))
            return
        }
        // Non-null here only because validName rejected a null name.
        val safeName = name!!
        val parent = StorageManager.resolveInside(server.rootDir, relDir)
        if (parent == null || !parent.isDirectory) {
            context.call.respond(HttpStatusCode.NotFound, mapOf("error" to "目录不存在"))
            return
        }
        // mkdirs returns false if the folder already exists or creation fails; that false goes out
        // in the result rather than as an error.
        val created = File(parent, safeName).mkdirs()
        // No leading slash at the root: relDir "a" and name "b" give "a/b".
        context.call.respond(MkdirResult(created, if (relDir.isEmpty()) safeName else "$relDir/$safeName"))
    }
}
