/*
 * Holds four advanced integer settings from a hand-edited key=value text file in a given root
 * directory. loadOrCreate picks the path. A missing file gets a commented default template written
 * through ensureFile, and the defaults are used. An unreadable file also yields the defaults.
 * Otherwise parse fills each field, and a field keeps its default when its line is absent,
 * malformed or out of range. render emits the same keys that parse reads, so a written template
 * parses back to the defaults. Derived getters convert the stored units to milliseconds, bytes and
 * seconds.
 */
package cyronex.ssfwq.core

import java.io.File

/**
 * 随身服务器手填配置（服务器配置.txt），只放图形界面无法修改的高级参数。
 *
 * 格式：每行 键=整数；以 # 开头的行为注释；改完需重启服务器才生效。
 * 每字段都设了上下限，超出范围或填错的值按默认处理；文件读不出时按全默认跑。
 *
 *   自检间隔秒 = 10       页面/技术档案自检间隔。
 *   普通上传上限MB = 2048 普通文件上传上限。
 *   会话有效天数 = 30     控制面板登录会话有效天数。
 *   传输缓冲KB = 256      文件传输缓冲区大小。
 */
data class LocalServerConfig(
    val watchdogIntervalSeconds: Int = DEFAULT_WATCHDOG_SECONDS,
    val maxUploadMb: Int = DEFAULT_UPLOAD_MB,
    val sessionValidDays: Int = DEFAULT_SESSION_DAYS,
    val bufferKb: Int = DEFAULT_BUFFER_KB
) {
    val watchdogIntervalMs: Long get() = watchdogIntervalSeconds * 1000L
    /**
     * Long arithmetic is needed here: the default 2048 MB gives 2,147,483,648 bytes, which is one
     * above Int.MAX_VALUE.
     */
    val maxUploadBytes: Long get() = maxUploadMb * 1024L * 1024L
    /**
     * For example, 30 days gives 2,592,000 seconds.
     */
    val sessionValidSeconds: Long get() = sessionValidDays * 86400L
    /**
     * This stays Int, because the parse limit of 4096 KB gives at most 4,194,304 bytes.
     */
    val bufferBytes: Int get() = bufferKb * 1024

    fun render(): String = """
        |# 随身服务器运行配置
        |# 图形界面能改的设置不在这里，这里只放图形界面无法修改的高级参数。
        |# 改完需重启服务器生效。
        |
        |# 页面/技术档案自检间隔（秒，1-3600）
        |自检间隔秒=$watchdogIntervalSeconds
        |
        |# 普通文件上传上限（MB，1-10240）
        |普通上传上限MB=$maxUploadMb
        |
        |# 控制面板登录会话有效天数（1-3650）
        |会话有效天数=$sessionValidDays
        |
        |# 文件传输缓冲区大小（KB，4-4096）
        |传输缓冲KB=$bufferKb
    """.trimMargin()

    companion object {
        const val FILE_NAME = "服务器配置.txt"
        const val DEFAULT_WATCHDOG_SECONDS = 10
        const val DEFAULT_UPLOAD_MB = 2048
        const val DEFAULT_SESSION_DAYS = 30
        const val DEFAULT_BUFFER_KB = 256

        fun loadOrCreate(root: File): LocalServerConfig {
            val file = File(root, FILE_NAME)
            if (!file.isFile) {
                // 首次：写出带注释的全默认模板，方便手填；写不出也不影响启动（用默认跑）
                ensureFile(root)
                // The template just written is not read back; the defaults are returned directly.
                return LocalServerConfig()
            }
            val text = runCatching { file.readText() }.getOrNull() ?: return LocalServerConfig()
            return parse(text)
        }

        /** 用默认模板补建 FILE_NAME（不存在才写）；文件已存在或写成功时返回 true。 */
        fun ensureFile(root: File): Boolean {
            val file = File(root, FILE_NAME)
            if (file.isFile) return true
            return runCatching {
                file.parentFile?.mkdirs()
                file.writeText(LocalServerConfig().render())
            }.isSuccess
        }

        fun parse(text: String): LocalServerConfig {
            var watchdogSeconds = DEFAULT_WATCHDOG_SECONDS
            var maxUploadMb = DEFAULT_UPLOAD_MB
            var sessionDays = DEFAULT_SESSION_DAYS
            var bufferKb = DEFAULT_BUFFER_KB
            for (rawLine in text.lineSequence()) {
                val line = rawLine.trim()
                if (line.isEmpty() || line.startsWith("#")) continue
                val eq = line.indexOf('=')
                // eq <= 0 skips lines with no '=' and lines with nothing before it.
                if (eq <= 0) continue
                val key = line.substring(0, eq).trim()
                // Unknown keys, non-integer values and out-of-range numbers are ignored. When a
                // key repeats, the last valid value wins, so 自检间隔秒=5 followed by 自检间隔秒=0 keeps 5.
                val number = line.substring(eq + 1).trim().toIntOrNull() ?: continue
                when (key) {
                    "自检间隔秒" -> if (number in 1..3600) watchdogSeconds = number
                    "普通上传上限MB" -> if (number in 1..10240) maxUploadMb = number
                    "会话有效天数" -> if (number in 1..3650) sessionDays = number
                    "传输缓冲KB" -> if (number in 4..4096) bufferKb = number
                }
            }
            return LocalServerConfig(watchdogSeconds, maxUploadMb, sessionDays, bufferKb)
        }
    }
}
