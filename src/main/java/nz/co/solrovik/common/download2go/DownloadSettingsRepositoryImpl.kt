/*
 * Implements the download settings contract by handing every call straight to the injected
 * DownloadAgent, so it keeps no state of its own.
 */
package nz.co.solrovik.common.download2go

import io.reactivex.Observable
import io.reactivex.Single
import nz.co.solrovik.vod.download2go.DownloadsInfoDTO

class DownloadSettingsRepositoryImpl (private val downloadAgent: DownloadAgent) : DownloadSettingsRepository {
    /**
     * There is no backing field, so each get and set goes to the agent and a read always reflects
     * the agent's current value.
     */
    override var allowDownloadOverData: Boolean
        get() = downloadAgent.getAllowDownloadOverData()
        set(value) { downloadAgent.setAllowDownloadOverData(value) }

    override fun initialise(force:Boolean) {
        downloadAgent.initialise(force)
    }

    override fun removeDevice(deviceId: String): Single<Boolean> {
        return downloadAgent.removeDevice(deviceId)
    }

    override fun getDownloadsInfo(): Observable<DownloadsInfoDTO> {
        return downloadAgent.getDownloadInfoObservable()
    }
}
