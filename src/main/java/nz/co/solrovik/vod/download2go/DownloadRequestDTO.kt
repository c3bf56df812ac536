/*
 * Holds what one download request needs: content ID, manifest URL, availability end and metadata.
 */
package nz.co.solrovik.vod.download2go

data class DownloadRequestDTO(
    val contentId: String,
    val manifestUrl: String,
    val availabilityEnd: Long,
    val metaData: MetaData
)
