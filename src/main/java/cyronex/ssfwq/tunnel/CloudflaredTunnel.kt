/*
 * Runs a bundled cloudflared binary as a child process to expose the local port publicly, either
 * as a quick tunnel or as a named tunnel driven by a token, and reports progress through
 * TunnelState. start launches loop on an IO scope, and loop repeatedly calls prepareResolvConf and
 * runOnce, rotating through ATTEMPTS and backing off after failures. runOnce builds the arguments
 * and starts the process, while a pump coroutine scans the merged output to fill in the public URL
 * and complete two deferreds that runOnce awaits in two phases. The volatile flags stopping,
 * minimalArgs and fatalError, plus process, are shared between the caller thread, loop and the
 * pump. stop sets stopping before cancelling, so loop exits instead of scheduling another retry.
 */
package cyronex.ssfwq.tunnel

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import cyronex.ssfwq.core.ServerConfig

class CloudflaredTunnel(private val context: Context, private val localPort: Int) {

    /**
     * SupervisorJob keeps a failed pump coroutine from cancelling the loop job or the scope, and
     * the scope itself is never cancelled, so the same instance can start again after stop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    @Volatile private var process: Process? = null
    @Volatile private var stopping = false
    /**
     * Once the pump sets this, it stays true for every later run of this instance, because start
     * does not reset it.
     */
    @Volatile private var minimalArgs = false
    /**
     * Tells loop to stop instead of retrying; only start clears it.
     */
    @Volatile private var fatalError = false

    fun start() {
        // A second start while the loop is active does nothing, so each instance runs at most one
        // loop.
        if (job?.isActive == true) return
        stopping = false
        fatalError = false
        TunnelState.clearLog()
        TunnelState.set(TunnelPhase.CONNECTING, message = "正在向 Cloudflare 申请公网地址…")
        job = scope.launch { loop() }
    }

    fun stop() {
        // Set before cancelling so the stopping checks in loop and runOnce see it even before
        // cancellation takes effect; it also suppresses the disconnect message at the end of
        // runOnce.
        stopping = true
        job?.cancel()
        job = null
        // Killing the child closes its output, so the pump's line reading reaches end of stream
        // and the pump finishes; cancelling the job alone would leave the process running.
        destroy()
        TunnelState.set(TunnelPhase.DISABLED, message = "公网入口已关闭")
    }

    fun restart() {
        stop()
        start()
    }

    /**
     * Asks the process to end, waits up to two seconds, then force-kills it. Each step is wrapped
     * so that one failure does not skip the next, and clearing process makes repeat calls return
     * early.
     */
    private fun destroy() {
        val p = process ?: return
        runCatching { p.destroy() }
        runCatching { p.waitFor(2, TimeUnit.SECONDS) }
        runCatching { p.destroyForcibly() }
        process = null
    }

    private suspend fun loop() {
        var failures = 0
        var attempt = 0  // 轮换 协议×出口 组合：避开坏的那条路
        var first = true
        while (coroutineContext.isActive && !stopping) {
            if (!first) {
                val s = ATTEMPTS[attempt % ATTEMPTS.size]
                TunnelState.set(TunnelPhase.CONNECTING, message = "正在重新建立隧道（${s.label}）…")
            }
            first = false
            // A missing or unusable binary is not retried: loop returns and leaves the ERROR phase
            // in place.
            val binary = resolveBinary() ?: run {
                TunnelState.set(TunnelPhase.ERROR, message = "当前设备架构不含内置隧道组件")
                return
            }
            val strategy = ATTEMPTS[attempt % ATTEMPTS.size]
            // The file is rewritten before every attempt, so DNS servers of the network that is
            // active at that moment are included.
            prepareResolvConf()
            val connected = runOnce(binary, strategy)
            if (!coroutineContext.isActive || stopping) break
            if (fatalError) break  // 令牌失效等不可重试的错误
            failures = if (connected) 0 else failures + 1
            if (connected) {
                // A run that connected and later dropped restarts after 1.5 s with the same
                // strategy, because attempt only advances on failure.
                delay(1500)
                continue
            }
            attempt = (attempt + 1) % ATTEMPTS.size
            // 连接失败：指数退避（3→6→10 秒上限），并附带具体原因
            val wait = (3_000L shl failures.coerceAtMost(2)).coerceAtMost(10_000L)
            val reason = lastErrorLine()
            TunnelState.set(
                TunnelPhase.ERROR,
                message = "隧道未连通（${strategy.label}）" +
                    (reason?.let { "：$it" } ?: "") + "，${wait / 1000} 秒后重试"
            )
            delay(wait)
        }
    }

    /** 从日志里取最近一条有信息量的错误行（跳过帮助文本），用于前台提示。 */
    private fun lastErrorLine(): String? {
        // The matches are case-insensitive and help-text lines are dropped first, so a usage dump
        // is not reported as the reason. For example, "ERR failed to dial" is kept and cut to 120
        // characters.
        val logs = TunnelState.status.value.log
            .filter { !it.trimStart().startsWith("--") && !it.trimStart().startsWith("Usage") && !it.trimStart().startsWith("Flags") }
        val hit = logs.lastOrNull {
            it.contains("flag provided but not defined", true) ||
                it.contains("incorrect usage", true) ||
                it.contains("ERR", true) || it.contains("failed", true) || it.contains("error", true)
        }
        return hit?.take(120)
    }

    /**
     * 写入一份多 DNS 的 resolv.conf：
     * 把系统 DNS + 阿里/腾讯/Cloudflare 合并进来，并加短超时。
     */
    private fun prepareResolvConf() {
        // If the directory cannot be created, no file is written for this attempt and the run
        // continues anyway.
        val dir = File(context.filesDir, RESOLV_DIR)
        if (!dir.isDirectory && !dir.mkdirs()) {
            TunnelState.appendLog("无法创建 DNS 配置目录")
            return
        }
        // An ordered set keeps system servers first and drops a fixed address if the system
        // already reported it.
        val servers = linkedSetOf<String>()
        // Any exception while reading the active network leaves only the fixed addresses.
        runCatching {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            cm?.activeNetwork?.let { net ->
                cm.getLinkProperties(net)?.dnsServers?.forEach { addr ->
                    addr.hostAddress?.let { servers.add(it) }
                }
            }
        }
        servers.addAll(listOf("223.5.5.5", "119.29.29.29", "1.1.1.1"))
        // IPv4 DNS 优先
        val ordered = servers.sortedBy { if (it.contains(':')) 1 else 0 }
        val content = buildString {
            ordered.forEach { append("nameserver ").append(it).append('\n') }
            // In resolv.conf terms this gives a 2-second timeout per query and two tries per
            // server.
            append("options timeout:2 attempts:2\n")
        }
        // A write failure is only logged; the server list is logged either way.
        runCatching { File(dir, "resolv.conf").writeText(content) }
            .onFailure { TunnelState.appendLog("写入 DNS 配置失败：${it.message}") }
        TunnelState.appendLog("DNS：${ordered.joinToString(" ")}")
    }

    /** 跑一次隧道进程，挂起直到进程退出或启动失败。返回是否曾成功建立连接。 */
    private suspend fun runOnce(binary: File, strategy: Attempt): Boolean {
        // Removing whitespace lets a token pasted with line breaks still work, and a blank result
        // selects a quick tunnel.
        val token = ServerConfig.tunnelToken.filter { !it.isWhitespace() }
        val domain = normalizeDomain(ServerConfig.customDomain)
        val named = token.isNotBlank()
        if (named) {
            // The token is checked locally on every run; a failure sets fatalError, so loop stops
            // instead of retrying.
            tokenProblem(token)?.let {
                TunnelState.appendLog("隧道令牌校验失败：$it")
                TunnelState.set(TunnelPhase.ERROR, message = it)
                fatalError = true
                return false
            }
        }

        // 组件不认高级参数时（minimalArgs）改用最小参数集。
        // --protocol/--edge-ip-version 放在子命令之前。
        val args = buildList {
            // With minimalArgs both global flags are left out, so the strategy then affects only
            // the label.
            if (!minimalArgs) {
                add("--protocol"); add(strategy.protocol)
                add("--edge-ip-version"); add(strategy.ipVersion)
            }
            add("tunnel")
            add("--no-autoupdate")
            add("--loglevel"); add("info")
            if (named) {
                add("run")
                add("--token"); add(token)
            } else {
                // A quick tunnel forwards to the local port over loopback.
                add("--url"); add("http://127.0.0.1:$localPort")
            }
        }

        val pb = ProcessBuilder(listOf(binary.absolutePath) + args)
        // HOME and TMPDIR point at app-private directories the process can write to.
        pb.environment().apply {
            this["HOME"] = context.filesDir.absolutePath
            this["TMPDIR"] = context.cacheDir.absolutePath
            this["PATH"] = "/system/bin:/system/xbin"
            // 让 Go 使用 cgo DNS 解析器
            this["GODEBUG"] = "netdns=cgo"
        }
        // Merging stderr into stdout lets one pump see all of the output in order.
        pb.redirectErrorStream(true)

        TunnelState.appendLog("启动${if (named) "自定义域名隧道" else "快速隧道"}（${strategy.label}）")
        val p = try {
            pb.start()
        } catch (t: Throwable) {
            Log.w(TAG, "cloudflared start failed", t)
            TunnelState.appendLog("启动失败：${t.message}")
            return false
        }
        // Stored so that stop and destroy can reach the running process.
        process = p
        // A stop or restart during the blocking start found no process to end; this run ends it.
        if (!coroutineContext.isActive) { destroy(); return false }

        // A named tunnel with a custom domain knows its URL up front, which skips hostname
        // detection and the extra wait; otherwise the URL stays empty until the pump finds one.
        val urlRef = AtomicReference(if (named && domain.isNotBlank()) "https://$domain" else "")
        val urlReady = CompletableDeferred<String>()      // 拿到公网地址
        val connected = CompletableDeferred<Boolean>()    // 拿到"已注册连接"才算真正上线

        // Launched in the class scope, not as a child of the loop job, so it ends when the process
        // output closes rather than on cancellation.
        val pump = scope.launch(Dispatchers.IO) {
            try {
                p.inputStream.bufferedReader().forEachLine { raw ->
                    TunnelState.appendLog(raw)
                    // 兼容：识别参数错误后立刻切到最小参数集重试
                    if (!minimalArgs && (
                            raw.contains("flag provided but not defined", true) ||
                                raw.contains("incorrect usage", true) ||
                                raw.trimStart().startsWith("Usage:")
                            )
                    ) {
                        // Destroying the process ends the stream, so this run returns false and
                        // the next run builds its arguments without the global flags; this happens
                        // only on the first detection per instance.
                        minimalArgs = true
                        TunnelState.appendLog("当前隧道组件不支持高级参数，改用兼容参数重试")
                        runCatching { p.destroy() }
                    }
                    // 快速隧道：从日志抓 trycloudflare 地址
                    if (urlRef.get().isEmpty()) {
                        // The first match wins; once urlRef is set, later lines are ignored here.
                        URL_REGEX.find(raw)?.let {
                            urlRef.set(it.value)
                            if (!urlReady.isCompleted) urlReady.complete(it.value)
                        }
                    }
                    // 命名隧道：从 cloudflared 日志里识别公网主机名
                    if (named && urlRef.get().isEmpty()) {
                        HOSTNAME_REGEX.find(raw)?.groupValues?.getOrNull(1)?.let { host ->
                            if (isPublicHost(host)) {
                                val v = "https://$host"
                                urlRef.set(v)
                                if (!urlReady.isCompleted) urlReady.complete(v)
                                TunnelState.appendLog("已从云端配置识别到域名：$host")
                                if (connected.isCompleted) {
                                    TunnelState.set(TunnelPhase.ONLINE, publicUrl = v, message = null)
                                }
                            }
                        }
                    }
                    // 凭据无效是不可重试的错误：明确告诉用户，避免反复静默重试
                    if (raw.contains("Invalid tunnel secret", true) ||
                        raw.contains("Unauthorized: Invalid tunnel", true)
                    ) {
                        TunnelState.appendLog("Cloudflare 拒绝了该令牌，请重新复制或刷新隧道令牌")
                        TunnelState.set(
                            TunnelPhase.ERROR,
                            message = "令牌无效（Invalid tunnel secret）：Cloudflare 不认这个密钥。" +
                                "请在后台重新复制或“刷新令牌”，再保存并重连"
                        )
                        // loop reads this after runOnce returns and stops retrying.
                        fatalError = true
                        runCatching { p.destroy() }
                    }
                    // 已成功注册到边缘：标记 READY
                    if (raw.contains(READY_MARKER, true)) {
                        // Completing connected releases the phase-one wait; ONLINE is only set
                        // once a URL is known.
                        if (!connected.isCompleted) connected.complete(true)
                        val v = urlRef.get()
                        if (v.isNotEmpty()) TunnelState.set(TunnelPhase.ONLINE, publicUrl = v, message = null)
                    }
                    // 临时断连关键字
                    if (raw.contains("Lost connection with the edge", true) ||
                        raw.contains("connection with edge closed", true) ||
                        raw.contains("Retrying connection", true)
                    ) {
                        // Keeps the current URL, or null if none; the next READY marker line
                        // switches back to ONLINE.
                        TunnelState.set(
                            TunnelPhase.CONNECTING,
                            publicUrl = urlRef.get().ifEmpty { null },
                            message = "公网连接波动，正在自动重连…"
                        )
                    }
                }
            } catch (t: Throwable) {
                Log.d(TAG, "log stream closed: ${t.message}")
            } finally {
                // The finally block guarantees both deferreds complete, so no await outlives the
                // process; connected false means the output ended before registration.
                if (!urlReady.isCompleted) urlReady.complete("")
                if (!connected.isCompleted) connected.complete(false)
            }
        }

        // 第一阶段：等"已建立连接"（含超时）。地址可能稍后到。
        val ready = withTimeoutOrNull(START_TIMEOUT_MS) { connected.await() }
        if (ready == true) {
            // 快速隧道：地址随日志输出，再短等一下
            if (urlRef.get().isEmpty() && !named) {
                val late = withTimeoutOrNull(5_000) { urlReady.await() }
                // late may be an empty string when the pump finished without a URL, which leaves
                // urlRef empty.
                if (late != null) urlRef.set(late)
            }
            // 命名隧道：最多再等 12 秒识别域名
            if (urlRef.get().isEmpty() && named) {
                // Polls every 200 ms for up to 12 s and stops early if the process dies.
                val until = System.currentTimeMillis() + 12_000
                while (urlRef.get().isEmpty() && System.currentTimeMillis() < until && p.isAlive) {
                    delay(200)
                }
            }
        } else {
            TunnelState.appendLog("隧道连接未就绪（超时或进程退出），准备换用其他协议")
            // The pump is joined so that it has finished before the next attempt; returning false
            // advances the strategy.
            destroy()
            pump.join()
            process = null
            return false
        }

        val publicUrl = urlRef.get()
        if (publicUrl.isEmpty()) {
            // A connected named tunnel without a hostname keeps running in CONNECTING and still
            // counts as connected.
            if (named) {
                // 命名隧道已连上，但未识别到公网域名：提示用户检查 Public Hostname 配置。
                TunnelState.appendLog("隧道已连接，但未获取到域名；请在 Cloudflare 后台为该隧道添加 Public Hostname（指向 http://localhost:$localPort）")
                TunnelState.set(
                    TunnelPhase.CONNECTING,
                    message = "隧道已连接，但未识别到域名；请检查 Cloudflare 后台的 Public Hostname 配置"
                )
            } else {
                TunnelState.appendLog("隧道已注册但未拿到公网地址")
                // A quick tunnel without an address is killed and counted as a failure.
                destroy()
                pump.join()
                process = null
                return false
            }
        } else {
            TunnelState.set(TunnelPhase.ONLINE, publicUrl = publicUrl, message = null)
        }

        // 第二阶段：留在 READY，等进程退出（断连）
        pump.join()
        process = null
        if (!stopping) {
            TunnelState.appendLog("隧道连接已断开")
            TunnelState.set(TunnelPhase.CONNECTING, message = "隧道断开，正在重连…")
        }
        // 能跑到这里说明曾经成功连上过，loop 据此重置失败计数
        return true
    }

    /**
     * 把用户输入清洗成主机名：去掉 http(s):// 前缀、首尾空白和末尾斜杠。
     * 容忍用户粘贴带方案的地址（如 https://game.example.com/）而不是裸域名。
     */
    private fun normalizeDomain(raw: String): String {
        return raw.trim()
            .removePrefix("https://")
            .removePrefix("http://")
            .trim()
            .trimEnd('/')
    }

    /**
     * 在启动进程前本地解析令牌，把"密钥不完整/格式错误"这类必失败问题
     * 提前变成立即可见的错误，而不是让隧道反复静默重试卡住。
     * 令牌按 base64(JSON) 解析（标准或 URL 安全字母表），读取其中的 "t"（隧道 ID）与 "s"（密钥）。
     * @return 错误原因；一切正常返回 null。
     */
    private fun tokenProblem(raw: String): String? {
        // Stripping again changes nothing when the caller is runOnce, which already removed
        // whitespace.
        val compact = raw.filter { !it.isWhitespace() }
        // Length 10 gives (4 - 2) % 4 = 2 '=' characters; length 12 gives none. A length with
        // remainder 1 stays invalid and decoding fails.
        val padded = compact + "=".repeat((4 - compact.length % 4) % 4)
        val json = runCatching {
            // URL-safe characters are mapped to the standard alphabet so one basic decoder handles
            // both; any decode error becomes the format message.
            String(Base64.getDecoder().decode(padded.replace('-', '+').replace('_', '/')), Charsets.UTF_8)
        }.getOrNull() ?: return "隧道令牌格式不正确，请从 Cloudflare 后台复制完整令牌"
        // Input that is not JSON, or a JSON array or primitive, makes jsonObject throw, which
        // gives the same message.
        val obj = runCatching { Json.parseToJsonElement(json).jsonObject }.getOrNull()
            ?: return "隧道令牌格式不正确，请从 Cloudflare 后台复制完整令牌"
        // contentOrNull turns a JSON null into null, and blank values count as missing.
        val t = obj["t"]?.jsonPrimitive?.contentOrNull
        val s = obj["s"]?.jsonPrimitive?.contentOrNull
        if (t.isNullOrBlank() || s.isNullOrBlank()) {
            return "隧道令牌不完整（缺少隧道 ID 或密钥），请重新复制完整令牌"
        }
        // 密钥短于 32 字符视为复制时被截断
        if (s.length < 32) {
            return "隧道令牌的密钥长度异常，可能复制时被截断，请重新复制完整令牌"
        }
        return null
    }

    private fun resolveBinary(): File? {
        // The binary is looked up in nativeLibraryDir. If it exists but is not executable, the
        // execute bit is set; the result is null when the file is absent or that call fails.
        val libDir = File(context.applicationInfo.nativeLibraryDir)
        val bin = File(libDir, BINARY_NAME)
        return when {
            bin.isFile && bin.canExecute() -> bin
            bin.isFile -> if (bin.setExecutable(true)) bin else null
            else -> null
        }
    }

    /**
     * Attempt("quic", "auto") is labelled "QUIC / IPv自动", and Attempt("http2", "4") is labelled
     * "HTTP2 / IPv4".
     */
    private data class Attempt(val protocol: String, val ipVersion: String) {
        /** 用于日志/提示展示的可读标签 */
        val label: String
            get() = protocol.uppercase() + " / IPv" +
                if (ipVersion == "auto") "自动" else ipVersion
    }

    companion object {
        private const val TAG = "Cloudflared"
        private const val BINARY_NAME = "libcloudflared.so"
        /**
         * Bounds phase one of runOnce, the wait for registration.
         */
        private const val START_TIMEOUT_MS = 40_000L
        /**
         * Matched case-insensitively anywhere in a line.
         */
        private const val READY_MARKER = "Registered tunnel connection"
        
        /** resolv.conf 所在目录（位于 filesDir 下） */
        private const val RESOLV_DIR = ".dnscs"

        // 依次轮换的 协议 × 出口 IP 版本 组合：
        // 先 http2，再 quic；出口在 IPv4 与 自动 之间切换。
        private val ATTEMPTS = listOf(
            Attempt("http2", "4"),
            Attempt("quic", "4"),
            Attempt("http2", "auto"),
            Attempt("quic", "auto"),
        )

        /** 快速隧道地址：https://<name>.trycloudflare.com */
        private val URL_REGEX = Regex("https://[a-z0-9-]+\\.trycloudflare\\.com")

        /**
         * 从 cloudflared 日志里抓公共主机名。不同日志格式都容忍：
         * hostname:"xxx"、hostname=xxx、hostname xxx 都能命中。
         */
        private val HOSTNAME_REGEX = Regex(
            "hostname[\\\\\"':=\\s]{1,6}([A-Za-z0-9][A-Za-z0-9.-]*\\.[A-Za-z]{2,})"
        )

        /** 过滤无效 host（通配 *、本地 localhost/127.* 等）。 */
        private fun isPublicHost(host: String): Boolean {
            val h = host.trim().lowercase()
            if (h.isEmpty()) return false
            if ('*' in h) return false
            if (h.startsWith("localhost") || h.startsWith("127.") || h.endsWith(".local")) return false
            return true
        }
    }
}
