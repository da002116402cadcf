/*
 * Defines three fixed server profiles, each bundling a buffer size, a static cache lifetime and
 * flags for gzip, conditional requests and the wake lock. fromKey turns a stored key string back
 * into a profile.
 */
package cyronex.ssfwq.core

/**
 * 运行模式：决定传输缓冲大小、gzip 压缩、静态资源缓存时长、304 条件请求与 CPU 唤醒锁。
 */
enum class PowerMode(
    val key: String,
    val label: String,
    val summary: String,
    val detail: String,
    val bufferSize: Int,
    val staticCacheSeconds: Int,
    val gzip: Boolean,
    val conditional: Boolean,
    val holdWakeLock: Boolean
) {
    /**
     * SAVER is the only mode with conditional requests turned off.
     */
    SAVER(
        key = "saver",
        label = "省电",
        summary = "最省电，传输较慢",
        detail = "32KB 缓冲、不压缩、不缓存，只保证能用，适合几乎没人访问时长期挂机。",
        bufferSize = 32 * 1024,
        staticCacheSeconds = 0,
        gzip = false,
        conditional = false,
        holdWakeLock = false
    ),
    STANDARD(
        key = "standard",
        label = "标准",
        summary = "省电与速度兼顾",
        detail = "64KB 缓冲 + gzip 压缩，文本体积可减小 60%~80%，默认不缓存、不持唤醒锁。",
        bufferSize = 64 * 1024,
        staticCacheSeconds = 0,
        gzip = true,
        conditional = true,
        holdWakeLock = false
    ),
    /**
     * PERFORMANCE is the only mode with a nonzero cache time and a held wake lock.
     */
    PERFORMANCE(
        key = "performance",
        label = "性能",
        summary = "最快速度，更耗电",
        detail = "256KB 缓冲 + gzip + 浏览器缓存 1 小时 + 304 条件请求 + CPU 唤醒锁，重复访问几乎零传输。",
        bufferSize = 256 * 1024,
        staticCacheSeconds = 3600,
        gzip = true,
        conditional = true,
        holdWakeLock = true
    );

    /**
     * WATCHDOG_MS is fixed at 10 seconds and does not follow the configurable interval in
     * LocalServerConfig.
     */
    companion object {
        /** 自检间隔（毫秒）。 */
        const val WATCHDOG_MS = 10_000L

        /**
         * A null or unknown key, such as "turbo", falls back to STANDARD instead of failing.
         */
        fun fromKey(key: String?): PowerMode = entries.firstOrNull { it.key == key } ?: STANDARD
    }
}
