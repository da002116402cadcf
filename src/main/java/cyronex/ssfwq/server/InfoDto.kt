/*
 * Holds a server's identity, location and settings values as one serializable record.
 */
package cyronex.ssfwq.server

import kotlinx.serialization.Serializable

/**
 * Fields with defaults take those values when they are absent from decoded input.
 */
@Serializable
data class InfoDto(
    val name:String, val version:String, val root:String, val lanAddress:String?,
    val publicUrl:String?, val entries:Int, val tokenRequired:Boolean = true,
    val homeFile:String = "", val powerMode:String = "standard", val gzip:Boolean = false,
    val cacheSeconds:Int = 0, val conditional:Boolean = false, val bufferSize:Int = 0
)
