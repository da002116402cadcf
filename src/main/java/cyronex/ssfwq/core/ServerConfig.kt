package cyronex.ssfwq.core

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom
import java.util.Base64

/**
 * Config persisted in SharedPreferences (access token + tuning knobs).
 */
object ServerConfig {
    private const val PREFS_NAME = "pocket_server"
    private const val KEY_TOKEN = "access_token"
    private const val KEY_TOKEN_ISSUED = "access_token_issued_at"
    private const val KEY_PORT = "listen_port"
    private const val KEY_AUTO_START = "auto_start_on_boot"
    private const val KEY_USER_STOPPED = "user_stopped"
    private const val KEY_AUTHOR_SHOWN = "author_intro_shown"
    private const val KEY_POWER_MODE = "power_mode"
    private const val KEY_GZIP = "perf_gzip"
    private const val KEY_CACHE = "perf_cache_seconds"
    private const val KEY_CONDITIONAL = "perf_conditional"
    private const val KEY_WAKE_LOCK = "perf_wake_lock"
    private const val KEY_TUNNEL_TOKEN = "tunnel_token"
    private const val KEY_DOMAIN = "custom_domain"
    private const val DEFAULT_PORT = 8080

    /** An access key stays valid only this long, then a fresh one is minted. */
    private const val TOKEN_TTL_MS = 7L * 24 * 60 * 60 * 1000

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        // Only the first call takes effect. The application context is kept so that no activity is
        // retained.
        if (prefs == null) {
            prefs = context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
    }

    /**
     * Any read or write before init throws IllegalStateException.
     */
    private val store: SharedPreferences
        get() = checkNotNull(prefs) { "ServerConfig is not initialized" }

    /** The access key for this device. Generated when missing or expired. */
    fun getToken(): String {
        val existing = store.getString(KEY_TOKEN, null)
        val issuedAt = store.getLong(KEY_TOKEN_ISSUED, 0L)
        // A key with no stored issue time (0) counts as expired. The TTL is 604,800,000 ms, which
        // is seven days.
        val expired = issuedAt <= 0 || System.currentTimeMillis() - issuedAt > TOKEN_TTL_MS
        if (!existing.isNullOrEmpty() && !expired) return existing
        // A missing, undated or expired key is replaced with a fresh one.
        return rotateToken()
    }

    /** Generate a fresh random access key (24 random bytes, URL-safe Base64). */
    fun rotateToken(): String {
        // 24 bytes encode to exactly 32 URL-safe characters with no padding, so the key can go in
        // a query string unescaped.
        val bytes = ByteArray(24)
        SecureRandom().nextBytes(bytes)
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        // The key and its issue time go in one edit so they are committed together.
        store.edit()
            .putString(KEY_TOKEN, token)
            .putLong(KEY_TOKEN_ISSUED, System.currentTimeMillis())
            .apply()
        return token
    }

    var port: Int
        get() = store.getInt(KEY_PORT, DEFAULT_PORT)
        set(value) = store.edit().putInt(KEY_PORT, value).apply()

    var autoStartOnBoot: Boolean
        get() = store.getBoolean(KEY_AUTO_START, false)
        set(value) = store.edit().putBoolean(KEY_AUTO_START, value).apply()

    /** True when the user explicitly stopped the server. */
    var userStopped: Boolean
        get() = store.getBoolean(KEY_USER_STOPPED, false)
        set(value) = store.edit().putBoolean(KEY_USER_STOPPED, value).apply()

    /** Whether the first-launch author card has already been shown. */
    var authorIntroShown: Boolean
        get() = store.getBoolean(KEY_AUTHOR_SHOWN, false)
        set(value) = store.edit().putBoolean(KEY_AUTHOR_SHOWN, value).apply()

    // ---- Power mode & performance knobs ----

    var powerMode: PowerMode
        get() = PowerMode.fromKey(store.getString(KEY_POWER_MODE, null))
        set(value) { store.edit().putString(KEY_POWER_MODE, value.key).apply() }

    /**
     * Until a knob is set explicitly, it follows the current power mode's preset. Once a value is
     * stored, that value wins even if the mode changes.
     */
    var gzipEnabled: Boolean
        get() = store.getBoolean(KEY_GZIP, powerMode.gzip)
        set(value) { store.edit().putBoolean(KEY_GZIP, value).apply() }

    var cacheSeconds: Int
        get() = store.getInt(KEY_CACHE, powerMode.staticCacheSeconds)
        set(value) { store.edit().putInt(KEY_CACHE, value).apply() }

    var conditionalEnabled: Boolean
        get() = store.getBoolean(KEY_CONDITIONAL, powerMode.conditional)
        set(value) { store.edit().putBoolean(KEY_CONDITIONAL, value).apply() }

    var wakeLockEnabled: Boolean
        get() = store.getBoolean(KEY_WAKE_LOCK, powerMode.holdWakeLock)
        set(value) { store.edit().putBoolean(KEY_WAKE_LOCK, value).apply() }

    /** Apply a preset *and* persist its individual knobs in one go. */
    fun applyModeDefaults(mode: PowerMode) {
        // Storing every knob pins it to this preset, so later changes to powerMode alone no longer
        // move them.
        store.edit()
            .putString(KEY_POWER_MODE, mode.key)
            .putBoolean(KEY_GZIP, mode.gzip)
            .putInt(KEY_CACHE, mode.staticCacheSeconds)
            .putBoolean(KEY_CONDITIONAL, mode.conditional)
            .putBoolean(KEY_WAKE_LOCK, mode.holdWakeLock)
            .apply()
    }

    // ---- Tunnel & custom domain ----

    /**
     * Tunnel token for a named tunnel, stored trimmed. Empty = no named tunnel.
     */
    var tunnelToken: String
        get() = store.getString(KEY_TUNNEL_TOKEN, "") ?: ""
        set(value) { store.edit().putString(KEY_TUNNEL_TOKEN, value.trim()).apply() }

    /** Optional custom domain, stored without scheme or trailing slashes. */
    var customDomain: String
        get() = store.getString(KEY_DOMAIN, "") ?: ""
        set(value) { store.edit().putString(KEY_DOMAIN, normalizeDomain(value)).apply() }

    /**
     * A token of only whitespace counts as no named tunnel.
     */
    val namedTunnel: Boolean
        get() = tunnelToken.isNotBlank()

    private fun normalizeDomain(raw: String): String = raw.trim()
        .removePrefix("https://")
        .removePrefix("http://")
        .trimEnd('/')
}
