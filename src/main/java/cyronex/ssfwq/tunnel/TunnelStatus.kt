package cyronex.ssfwq.tunnel

/**
 * 随身远程访问状态快照。
 *
 * @param phase   当前阶段
 * @param url     隧道分配的地址
 * @param message 错误信息
 * @param log     最近的隧道输出
 */
data class TunnelStatus(
    val phase: TunnelPhase = TunnelPhase.DISABLED,
    val url: String? = null,
    val message: String? = null,
    val log: List<String> = emptyList(),
) {
    /**
     * True only while connecting or online; ERROR counts as inactive, like DISABLED.
     */
    val active: Boolean get() = phase == TunnelPhase.CONNECTING || phase == TunnelPhase.ONLINE
}
