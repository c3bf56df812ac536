package nz.co.solrovik.vod.download2go

import android.content.Context

import com.briridor.virtuososdk.client.Virtuoso

/**
 * Gives access to the stored downloads in order to update their metadata, make them
 * unavailable or delete them.
 */
class
/**
 * Uses its own Virtuoso instance and does not start the engine or bind to the service.
 */
DownloadSyncManager(
        val context: Context
){

    private val virtuoso = Virtuoso(context.applicationContext)
    private val assetDao = AssetDao(virtuoso)

    fun getAllDownloads(): List<DownloadDTO> {
        return assetDao.getDownloads()
    }

    fun makeUnavailable(download: DownloadDTO) {
        // The download stays stored; only its availability flag changes.
        updateMetadata(download, download.metaData.copy(presentInCatalog = false))
    }

    fun updateMetadata(download: DownloadDTO, metadata: MetaData) {
        assetDao
                .updateMetadata(download.copy(metaData = metadata))
    }

    fun delete(download: DownloadDTO) {
        assetDao.deleteInvalid(download)
    }

}
