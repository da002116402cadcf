/*
 * Serializable outcome of a directory creation: a success flag plus the path.
 */
package cyronex.ssfwq.server

import kotlinx.serialization.Serializable

@Serializable
data class MkdirResult(val ok: Boolean, val path: String)
