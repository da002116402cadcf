package cyronex.ssfwq.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.io.File
import cyronex.ssfwq.core.StorageManager

/** 处理网页上传：以 multipart 形式接收上传的文件并写入 path 参数指定的目录。 */
internal class UploadHandler(private val server: LocalServer) {

    suspend fun handle(context: RoutingContext) {
        val call = context.call
        // CORS headers go on before any early return, so error responses carry them too.
        server.allowSiteCors(call)
        val requestPath = context.call.request.queryParameters["path"] ?: ""
        val relativePath = server.normalizeSitePath(requestPath)
        if (relativePath == null) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("error" to "路径不合法"))
            return
        }
        val targetDirectory = StorageManager.resolveInside(server.rootDir, relativePath)
        if (targetDirectory == null || !targetDirectory.isDirectory) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(mapOf("error" to "目录不存在"))
            return
        }

        // Checked before receive so a non-multipart body is never parsed.
        if (!context.call.request.contentType().match(ContentType.MultiPart.FormData)) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("error" to "请使用表单上传"))
            return
        }

        val multipart = call.receive<MultiPartData>()
        var uploadedFileName: String? = null
        var uploadedSize = 0L
        var errorMessage: String? = null
        while (true) {
            val part = multipart.readPart() ?: break
            // Only the first file part is written, and nothing more once an error is set; later
            // parts are still read and disposed so the body is drained.
            if (part is PartData.FileItem && uploadedFileName == null && errorMessage == null) {
                val rawName = part.originalFileName ?: ""
                if (!server.validSiteName(rawName)) {
                    errorMessage = "文件名不合法"
                } else {
                    val target = File(targetDirectory, rawName)
                    // A thrown exception maps to -1 with the storage message; any other negative
                    // result gets the size-limit message below.
                    val written = try {
                        server.copyLimited(part.provider(), target)
                    } catch (error: Exception) {
                        errorMessage = "写入失败，请检查存储空间"
                        -1L
                    }
                    if (written >= 0) {
                        uploadedFileName = rawName
                        uploadedSize = written
                    } else {
                        // A failed or oversized write leaves no partial file behind.
                        target.delete()
                        if (errorMessage == null) errorMessage = "文件超过大小上限"
                    }
                }
            }
            // 释放每个部分占用的资源
            part.dispose()
        }

        when {
            // At most one of errorMessage and uploadedFileName is set, so an error is never
            // reported alongside a saved file.
            errorMessage != null -> {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(mapOf("error" to errorMessage))
            }
            uploadedFileName == null -> {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(mapOf("error" to "没有收到文件"))
            }
            else -> call.respond(UploadResult(true, uploadedFileName, uploadedSize))
        }
    }
}
