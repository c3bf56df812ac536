package nz.co.solrovik.common.download2go

import io.reactivex.Observable
import io.reactivex.Single
import nz.co.solrovik.vod.download2go.DownloadDTO
import nz.co.solrovik.vod.download2go.DownloadRequestDTO
import nz.co.solrovik.vod.download2go.DownloadsInfoDTO

/**
 * Download Agent is responsible for managing lifecycle of Download2Go Service.
 */

interface DownloadAgent {

    /**
     * Initialize D2GO service.
     */
    fun initialise(force: Boolean)

    /**
     * Start downloading the requested content.
     */
    fun downloadContent(downloadRequest: DownloadRequestDTO, subCode: String): Observable<DownloadDTO>

    /**
     * Get all existing downloads for device.
     *
     * @return Observable with list of downloads.
     */
    fun getDownloadsObservable(): Observable<List<DownloadDTO>>

    /*
    * Gets a PlayList for the given download
    */
    fun getPlaylist(download: DownloadDTO)

    /**
     * Get stats info such as count of downloaded items.
     *
     * @return Observable with stats info.
     */
    fun getDownloadInfoObservable(): Observable<DownloadsInfoDTO>

    /**
     * Pause downloading process.
     */
    fun pauseDownloads()

    /**
     * Resume downloading process.
     */
    fun resumeDownloads()

    /**
     * Remove the given device.
     *
     * @param deviceId device ID to be removed
     *
     * @return Single with boolean for success of removal
     */
    fun removeDevice(deviceId: String): Single<Boolean>

    /**
     * Delete given downloads.
     *
     * @param downloads list of downloads to be removed.
     */
    fun delete(downloads: List<DownloadDTO>)

    /**
     * Delete all completed downloads.
     */
    fun deleteAllCompleted()

    /**
     * Sets whether downloads may use mobile data. The value is read back by
     * getAllowDownloadOverData.
     */
    fun setAllowDownloadOverData(allow : Boolean)

    fun getAllowDownloadOverData(): Boolean
}
