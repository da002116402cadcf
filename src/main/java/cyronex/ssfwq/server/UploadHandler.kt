/*
 * Receives uploaded files over HTTP, writes them into a directory under the server's root, and
 * replies with an UploadResult or a JSON error map. There are two entry points that share the
 * LocalServer helpers. handle checks the path with normalizeSitePath and file names with
 * validSiteName. invoke first requires authorized, then accepts either a multipart form or a raw
 * byte stream named by ?name=, and refuses to overwrite protected files. Both resolve the target
 * directory with StorageManager.resolveInside before reading any body, keep only the first
 * accepted file part, dispose every part, and treat a negative copyLimited result as a rejected
 * write.
 */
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
import io.ktor.utils.io.ByteReadChannel

/** 处理网页上传：以 multipart 形式接收上传的文件并写入 path 参数指定的目录。 */
internal class UploadHandler(private val server: LocalServer) {

    /**
     * CORS headers go on first so that error replies carry them too. The path and content type are
     * checked before the body is received, so a rejected request never has its upload read.
     */
    suspend fun handle(context: RoutingContext) {
        val call = context.call
        server.allowSiteCors(call)
        // A missing path becomes the empty string, which is passed to normalizeSitePath like any
        // other value; a null result from it means the path was refused.
        val requestPath = context.call.request.queryParameters["path"] ?: ""
        val relativePath = server.normalizeSitePath(requestPath)
        if (relativePath == null) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("error" to "路径不合法"))
            return
        }
        // A null from resolveInside and an existing path that is not a directory both end in the
        // same 404 reply.
        val targetDirectory = StorageManager.resolveInside(server.rootDir, relativePath)
        if (targetDirectory == null || !targetDirectory.isDirectory) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(mapOf("error" to "目录不存在"))
            return
        }

        if (!context.call.request.contentType().match(ContentType.MultiPart.FormData)) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("error" to "请使用表单上传"))
            return
        }

        val multipart = call.receive<MultiPartData>()
        var uploadedFileName: String? = null
        var uploadedSize = 0L
        var errorMessage: String? = null
        // The loop drains every part even after a file is kept or an error is set, because the
        // flags in the condition only skip the work. For example, a form with file parts a.txt and
        // b.txt saves a.txt only and still disposes both parts.
        while (true) {
            val part = multipart.readPart() ?: break
            if (part is PartData.FileItem && uploadedFileName == null && errorMessage == null) {
                val rawName = part.originalFileName ?: ""
                if (!server.validSiteName(rawName)) {
                    errorMessage = "文件名不合法"
                } else {
                    val target = File(targetDirectory, rawName)
                    // Any exception from copyLimited turns into -1 with the storage message
                    // already set, so the else branch below keeps that message instead of the size
                    // message.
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
                        // A failed or oversized write leaves no partial file behind, and an
                        // existing file as it was (copyLimited writes to a temporary file).
                        if (errorMessage == null) errorMessage = "文件超过大小上限"
                    }
                }
            }
            // 释放每个部分占用的资源
            part.dispose()
        }

        when {
            // An error set by the first file part decides the reply; a form holding only text
            // fields falls through to the no-file branch.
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

    /** 上传（?path=<相对根目录的目录>）：

     *  - multipart 表单：取第一个文件部分，文件名校验后只落盘到 [path] 目录内；
     *  - 否则按原始字节流上传，文件名取自 ?name=；
     *  - 受保护的文件不可被覆盖（403）；
     *  - 写入失败或超过大小上限时不留残留文件、不动原文件，并返回错误。 */
    suspend operator fun invoke(ctx: RoutingContext) {
        val call = ctx.call
        // When authorized returns false, this method sends nothing further itself.
        if (!server.authorized(call)) return
        val path = call.request.queryParameters["path"].orEmpty()
        // Unlike handle, the raw path goes straight to resolveInside with no normalizeSitePath
        // step.
        val targetDir = StorageManager.resolveInside(server.rootDir, path)
        if (targetDir == null || !targetDir.isDirectory) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(mapOf("error" to "目录不存在"))
            return
        }
        // This is read up front but used only by the raw-stream branch; multipart uploads take
        // their name from the part itself.
        val rawName = call.request.queryParameters["name"]

        if (call.request.contentType().match(ContentType.MultiPart.FormData)) {
            // file 表单上传；文件名取自部分声明，校验后只落盘到 path 内。
            val multipart = call.receive<MultiPartData>()
            var saved: String? = null
            var size = 0L
            var invalid = false
            var forbidden = false
            while (true) {
                val part = multipart.readPart() ?: break
                if (part is PartData.FileItem && saved == null && !invalid) {
                    val fileName = part.originalFileName.orEmpty()
                    if (!server.validName(fileName)) {
                        invalid = true
                    } else {
                        val dest = File(targetDir, fileName)
                        if (server.wouldOverwriteProtected(path, fileName, dest)) {
                            forbidden = true
                        } else {
                            val channel = part.provider()
                            val result = runCatching { server.copyLimited(channel, dest) }
                            // A thrown error and a negative count both become -1, so the reply is
                            // 400; copyLimited has already dropped the partial file.
                            val n = result.getOrDefault(-1L)
                            // Both a thrown error and a negative count set invalid, so they are
                            // answered with the file-name message rather than a size or storage
                            // message.
                            if (n < 0) {
                                invalid = true
                            } else {
                                saved = fileName; size = n
                            }
                        }
                    }
                }
                part.dispose()
            }
            when {
                // The branches are checked in this order, so forbidden answers 403 even when
                // invalid is also set, and invalid outranks the no-file case.
                forbidden -> {
                    call.response.status(HttpStatusCode.Forbidden)
                    call.respond(mapOf("error" to "该文件受保护，不能覆盖"))
                }
                invalid -> {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(mapOf("error" to "文件名不合法"))
                }
                saved == null -> {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(mapOf("error" to "没有收到文件"))
                }
                else -> call.respond(UploadResult(true, saved, size))
            }
            return
        }

        // 原始流上传（?name=）：裸字节流，文件名经参数，落盘到 path 内。
        if (!server.validName(rawName)) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("error" to "文件名不合法"))
            return
        }
        // Reaching this line requires validName to have accepted rawName; the assertion throws if
        // rawName is null.
        val name = rawName!!
        val dest = File(targetDir, name)
        if (server.wouldOverwriteProtected(path, name, dest)) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(mapOf("error" to "该文件受保护，不能覆盖"))
            return
        }
        // The request body is received only after the name and protection checks have passed.
        val channel = call.receive<ByteReadChannel>()
        val results = runCatching { server.copyLimited(channel, dest) }
        // A thrown error answers 400; copyLimited has already dropped the partial file.
        if (results.isFailure) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("error" to "写入失败，请检查存储空间"))
            return
        }
        val n = results.getOrThrow()
        when {
            // A count of zero also counts as a success and is reported as size 0.
            n >= 0L -> call.respond(UploadResult(true, name, n))
            else -> {
                call.response.status(HttpStatusCode.PayloadTooLarge)
                call.respond(mapOf("error" to "文件超过大小上限"))
            }
        }
    }
}
