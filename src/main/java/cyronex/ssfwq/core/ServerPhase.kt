package cyronex.ssfwq.core

/** Lifecycle of the embedded HTTP server. */
enum class ServerPhase { STOPPED, STARTING, RUNNING, ERROR }
