/*
 * Keeps one in-process tunnel status in a MutableStateFlow exposed read-only to the UI. Every
 * method replaces the whole TunnelStatus through copy or a new instance, so collectors receive one
 * new value per change.
 */
package cyronex.ssfwq.tunnel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 隧道运行状态：供界面收集展示。进程内单例。 */
object TunnelState {
    private val _status = MutableStateFlow(TunnelStatus())
    val status: StateFlow<TunnelStatus> = _status.asStateFlow()

    private const val MAX_LOG = 200

    fun set(phase: TunnelPhase, publicUrl: String? = null, message: String? = null) {
        // Omitted url or message become null, so a phase change clears earlier values while the
        // log is kept.
        _status.value = _status.value.copy(phase = phase, url = publicUrl, message = message)
    }

    /**
     * 追加一行隧道输出（去除首尾空白并截断至 240 字符，空行忽略），只保留最近 [MAX_LOG] 行。
     */
    fun appendLog(line: String) {
        val clean = line.trim().take(240)
        if (clean.isEmpty()) return
        val cur = _status.value
        // With 200 stored lines, appending gives 201 and takeLast drops the oldest.
        _status.value = cur.copy(log = (cur.log + clean).takeLast(MAX_LOG))
    }

    fun clearLog() {
        _status.value = _status.value.copy(log = emptyList())
    }

    fun reset() {
        // Unlike clearLog, this also returns phase to DISABLED and drops url and message.
        _status.value = TunnelStatus()
    }
}
