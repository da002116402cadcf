/*
 * Serializable wrapper that carries a list of path strings as one object.
 */
package cyronex.ssfwq.server

import kotlinx.serialization.Serializable

@Serializable
data class ProtectList(val paths: List<String>)
