package cyronex.ssfwq.core

/** Snapshot of the server, exposed to the UI. */
data class ServerStatus(
    val phase: ServerPhase = ServerPhase.STOPPED,
    val port: Int = 0,
    val token: String = "",
    /** LAN address of the server, or null when unknown. */
    val lanAddress: String? = null,
    /** Human-readable detail shown when phase == ERROR. */
    val message: String? = null,
) {
    /** Browser URL on this device with the token embedded, or null unless running. */
    val localUrl: String?
        get() = if (phase == ServerPhase.RUNNING) "http://127.0.0.1:$port/?token=$token" else null
}
