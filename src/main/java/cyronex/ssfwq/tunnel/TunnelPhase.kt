package cyronex.ssfwq.tunnel

/** 远程访问运行阶段。 */
enum class TunnelPhase { DISABLED, CONNECTING, ONLINE, ERROR }
