/*
 * Contract for download settings: the download-over-data switch, initialisation, removing a device
 * by id, and a stream of download info.
 */
package nz.co.solrovik.common.download2go

import io.reactivex.Observable
import io.reactivex.Single
import nz.co.solrovik.vod.download2go.DownloadsInfoDTO

interface DownloadSettingsRepository {
    var allowDownloadOverData: Boolean

    fun initialise(force: Boolean)

    fun removeDevice(deviceId: String):Single<Boolean>

    fun getDownloadsInfo():Observable<DownloadsInfoDTO>
}
