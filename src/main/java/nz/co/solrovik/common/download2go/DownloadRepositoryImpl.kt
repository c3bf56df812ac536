/*
 * Implements the repository by delegating to a DownloadAgent; only the download list stream and
 * the deletion of completed items reach the agent.
 */
package nz.co.solrovik.common.download2go

import io.reactivex.Observable

import nz.co.solrovik.vod.download2go.DownloadDTO
import nz.co.solrovik.vod.download2go.DownloadRequestDTO

class DownloadRepositoryImpl(private val downloadAgent: DownloadAgent): DownloadRepository {

    override fun deleteAllCompleted() {
        downloadAgent.deleteAllCompleted()
    }

    override fun getDownloads(): Observable<List<DownloadDTO>> {
        // Each call returns a new stream from the agent; with DownloadAgentImpl, subscribing to it
        // is what hooks up the engine callbacks.
        return downloadAgent.getDownloadsObservable()
    }

    override fun downloadContent(downloadRequest: DownloadRequestDTO, subCode: String): Observable<DownloadDTO> {
        return Observable.empty()
    }

    override fun pauseDownloads() {

    }

    override fun resumeDownloads() {

    }

    override fun delete(downloads: List<DownloadDTO>) {

    }

    override fun getPlaylist(download: DownloadDTO) {

    }

}
