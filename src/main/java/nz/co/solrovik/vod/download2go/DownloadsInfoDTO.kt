/*
 * Holds download settings and storage figures, defaulting to false or zero.
 */
package nz.co.solrovik.vod.download2go

data class DownloadsInfoDTO(
    val dataEnabled: Boolean = false,
    val downloadsSize: Double = 0.0,
    val freeSpace: Long = 0,
    val totalSpace: Long = 0
)
