/*
 * Serializable outcome with a success flag and a protected-state flag.
 */
package cyronex.ssfwq.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName keeps the serialized key "protected" even if the property is renamed.
 */
@Serializable
data class ProtectResult(val ok: Boolean, @SerialName("protected") val protected: Boolean)
