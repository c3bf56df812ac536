/*
 * Defines the download contract used by the app layer, covering the live download list, new
 * download requests, queue control, deletion and playlist retrieval.
 */
package nz.co.solrovik.common.download2go

import io.reactivex.Observable

import nz.co.solrovik.vod.download2go.DownloadDTO
import nz.co.solrovik.vod.download2go.DownloadRequestDTO

interface DownloadRepository {
    fun getDownloads(): Observable<List<DownloadDTO>>
    fun downloadContent(downloadRequest: DownloadRequestDTO, subCode: String): Observable<DownloadDTO>
    fun pauseDownloads()
    fun resumeDownloads()
    fun delete(downloads: List<DownloadDTO>)
    fun deleteAllCompleted()
    fun getPlaylist(download: DownloadDTO)
}
