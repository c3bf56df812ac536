/*
 * Wraps the Virtuoso asset manager so that downloads appear as DownloadDTOs, and looks up, deletes
 * and updates the segmented assets behind them. A DTO is matched to its assets through its
 * contentId. An asset counts as usable only while its download status is 10 or 2. Listing reads
 * the queue, downloaded and expired cursors in turn, and maps each row through getDownload
 * together with the engine's current disk, network and power flags.
 */
package nz.co.solrovik.vod.download2go

import android.database.Cursor
import android.util.Log
import com.briridor.virtuososdk.client.IAssetManager
import com.briridor.virtuososdk.client.IService
import com.briridor.virtuososdk.client.ISegmentedAsset
import com.briridor.virtuososdk.client.Virtuoso
import io.reactivex.Single

class AssetDao(private val virtuoso: Virtuoso) {
    private val assetManager: IAssetManager = virtuoso.assetManager

    companion object {
        private val logTag = AssetDao::class.java.simpleName
    }

    /**
     * The result lists queued items first, then downloaded, then expired.
     */
    fun getDownloads(): List<DownloadDTO> {
        val collection = ArrayList<DownloadDTO>()
        collection.addAll(getQueuedDtos())
        collection.addAll(getDownloadedDtos())
        collection.addAll(getExpiredDtos())
        return collection
    }

    /**
     * Emits a copy of the DTO with offlineManifestUrl set to the playlist of the first usable
     * asset. If there are no assets, or none is usable, it fails with the exception built below.
     * Any exception thrown during the lookup goes to onError instead of escaping.
     */
    fun getPlaylist(download: DownloadDTO): Single<DownloadDTO> {
        return Single.create {
            try {
                val e = Exception("There is no record of a download for the object proposed..")
                val availableAssets = getAssetsFor(download)
                if (availableAssets.isNotEmpty()) {
                    val playableAsset = findFirstPlayable(availableAssets)
                    if (playableAsset != null) {
                        it.onSuccess(download.copy(offlineManifestUrl = playableAsset.playlist))
                        return@create
                    }
                }

                it.onError(e)
            } catch (e: Exception) {
                it.onError(e)
            }
        }
    }

    fun isActive(download: DownloadDTO): Boolean {
        val availableAssets = getAssetsFor(download)
        return hasAvailableAsset(availableAssets)
    }

    /**
     * Adds up currentSize over every listed download as a Double; for example, sizes 100 and 250
     * give 350.0.
     */
    fun getDownloadsSize() =
            getDownloads().map { it.currentSize.toDouble() }.sum()

    /**
     * Deletes every asset of each given download. If any of them was PAUSED, the service is asked
     * once to resume downloads.
     */
    fun deleteDownloads(downloads: List<DownloadDTO>, service: IService) {
        downloads.forEach {
            val assets = getAssetsFor(it)
            deleteAssets(assets)
        }

        downloads.find {
            it.state == DownloadDTO.DownloadState.PAUSED
        }?.apply {
            Log.v(logTag, "Deleting a downloaded asset. Engine will resume downloads")
            service.resumeDownloads()
        }
    }

    /**
     * Keeps downloaded and downloading assets and deletes all others for this content; for
     * example, with statuses 10 and 3, only the second is deleted.
     */
    fun deleteInvalid(download: DownloadDTO) {
        val assets = getAssetsFor(download)

        val invalidAssets = assets.filter{
            !isUsable(it)
        }

        deleteAssets(invalidAssets)
    }

    /**
     * Only the first usable asset gets the serialized metadata, and nothing happens when none is
     * usable.
     */
    fun updateMetadata(download: DownloadDTO) {
        val firstPlayable = findFirstPlayable(getAssetsFor(download))
        if (firstPlayable != null) {
            firstPlayable.metadata = download.metaData.toJson()
            assetManager.update(firstPlayable)
        }
    }

    private fun hasAvailableAsset(assets: List<ISegmentedAsset>) =
        assets.any { findFirstPlayable(assets) != null }

    /**
     * Drops any asset that is not an ISegmentedAsset, so every helper below works only on
     * segmented assets.
     */
    private fun getAssetsFor(dto: DownloadDTO): List<ISegmentedAsset> =
            assetManager.getByAssetId(dto.contentId).filterIsInstance<ISegmentedAsset>()

    private fun findFirstPlayable(assets: List<ISegmentedAsset>) =
            assets.filter { isUsable(it) }.firstOrNull()

    private fun deleteAssets(assets: List<ISegmentedAsset>) =
            assets.forEach { deleteAsset(it) }

    private fun deleteAsset(asset: ISegmentedAsset) =
            assetManager.delete(asset)

    private fun isUsable(asset: ISegmentedAsset) =
            isDownloaded(asset) || isDownloading(asset)

    private fun isDownloaded(asset: ISegmentedAsset) =
            asset.downloadStatus == 10

    private fun isDownloading(asset: ISegmentedAsset) =
        asset.downloadStatus == 2

    private fun getDownloadedDtos() =
            cursorToDtos(assetManager.downloaded.cursor)

    private fun getQueuedDtos() =
            cursorToDtos(assetManager.queue.cursor).pauseFirstIfAllQueued()

    private fun getExpiredDtos() =
            cursorToDtos(assetManager.expired.cursor)

    /**
     * The cursor is closed in finally even when a row fails to convert, so callers never close it.
     */
    private fun cursorToDtos(cursor: Cursor): List<DownloadDTO> {
        val downloads = ArrayList<DownloadDTO>()

        try {
            while(cursor.moveToNext()) {
                downloads.add(cursorToDto(cursor))
            }
        } finally {
            cursor.close()
        }
        return downloads
    }

    /**
     * When every queued item is QUEUED, the first one is shown as PAUSED. For example, [QUEUED,
     * QUEUED] becomes [PAUSED, QUEUED], while [QUEUED, DOWNLOADING] and an empty list come back
     * unchanged.
     */
    private fun List<DownloadDTO>.pauseFirstIfAllQueued() =
            if (isNotEmpty() && all {it.state == DownloadDTO.DownloadState.QUEUED}) {
                this.mapIndexed{index, download -> if (index == 0) download.copy(state = DownloadDTO.DownloadState.PAUSED) else download }
            } else {
                this
            }

    /**
     * Uses each row's "uuid" column to fetch the full asset from the manager before mapping it.
     */
    private fun cursorToDto(cursor: Cursor) =
            getDownload(
                    assetManager[cursor.getString(cursor.getColumnIndex("uuid"))] as ISegmentedAsset,
                    virtuoso.isDiskStatusOK,
                    virtuoso.isNetworkStatusOK,
                    virtuoso.isPowerStatusOK
            )
}
