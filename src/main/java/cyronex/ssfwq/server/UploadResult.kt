/*
 * Serializable upload outcome carrying a success flag, a name and a size.
 */
package cyronex.ssfwq.server

import kotlinx.serialization.Serializable

@Serializable
data class UploadResult(val ok: Boolean, val name: String, val size: Long)
