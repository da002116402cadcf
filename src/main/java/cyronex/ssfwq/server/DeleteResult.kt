/*
 * Holds one boolean flag, which kotlinx.serialization can encode and decode.
 */
package cyronex.ssfwq.server

import kotlinx.serialization.Serializable

@Serializable
data class DeleteResult(val ok: Boolean)
