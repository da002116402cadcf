/*
 * Keeps one observable server snapshot in a StateFlow; each transition replaces the whole
 * ServerStatus, so port, token or message from an earlier phase never carry over.
 */
package cyronex.ssfwq.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ServerState {
    private val _status = MutableStateFlow(ServerStatus())
    val status: StateFlow<ServerStatus> = _status.asStateFlow()

    fun starting() {
        _status.value = ServerStatus(phase = ServerPhase.STARTING)
    }

    fun running(port: Int, token: String, lanAddress: String?) {
        _status.value = ServerStatus(
            phase = ServerPhase.RUNNING,
            port = port,
            token = token,
            lanAddress = lanAddress,
        )
    }

    fun error(message: String) {
        _status.value = ServerStatus(phase = ServerPhase.ERROR, message = message)
    }

    fun stopped() {
        // Default snapshot: STOPPED, port 0, empty token, so localUrl becomes null.
        _status.value = ServerStatus()
    }
}
