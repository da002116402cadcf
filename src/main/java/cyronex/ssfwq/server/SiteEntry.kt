/*
 * Serializable record of one listing entry, whose protection flag is written and read under the
 * serialized name "protected".
 */
package cyronex.ssfwq.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SiteEntry(
    val name: String,
    val dir: Boolean,
    val size: Long,
    val modified: Long,
    @SerialName("protected") val protectedPath: Boolean,
)
