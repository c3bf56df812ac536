/*
 * Connects the Virtuoso download engine to reactive streams. Engine and queue callbacks re-read
 * the asset list from the DAO and recompute the storage summary, then push the results into two
 * subjects. Callers reach those subjects through the observable getters. Subscriptions are
 * reference-counted in a shared list, so the engine observers, the service binding and the resume
 * call are active only while at least one subscriber exists. The class also applies one-time
 * engine settings, switches cellular downloading on or off, unregisters backplane devices and
 * deletes finished assets.
 */
package nz.co.solrovik.common.download2go

import android.content.Context

import com.briridor.virtuososdk.client.IBackplane
import com.briridor.virtuososdk.client.IBackplaneDevice
import com.briridor.virtuososdk.client.IIdentifier
import com.briridor.virtuososdk.client.Observers
import com.briridor.virtuososdk.client.Virtuoso

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import nz.co.solrovik.skyconrad.utils.LogUtils
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData
import nz.co.solrovik.vod.download2go.AssetDao
import nz.co.solrovik.vod.download2go.DownloadDTO
import nz.co.solrovik.vod.download2go.DownloadDTO.DownloadState
import nz.co.solrovik.vod.download2go.DownloadRequestDTO
import nz.co.solrovik.vod.download2go.DownloadsInfoDTO
import nz.co.solrovik.vod.download2go.MPXManager

import timber.log.Timber

class DownloadAgentImpl(private val appContext: Context, private val virtuoso: Virtuoso,
                        private val assetDao: AssetDao, mpxManager: MPXManager) : DownloadAgent {

    companion object {
        /**
         * Stored in shared preferences once the settings are saved; raising this value makes
         * initialise reapply the settings once on devices that hold an older value.
         */
        private const val VERSION_DOWNLOAD_SETTINGS = 1
    }

    /**
     * A PublishSubject keeps no last value, so a new subscriber sees nothing until the next engine
     * event causes an emission.
     */
    private val infoSubject: PublishSubject<DownloadsInfoDTO> = PublishSubject.create()
    /**
     * Receives a fresh DAO read of all downloads on every engine or queue event that can change
     * the list.
     */
    private val downloadsSubject: PublishSubject<List<DownloadDTO>> = PublishSubject.create()

    /**
     * Holds the inner subscriptions of live observables; its size moving from 0 to 1 or from 1 to
     * 0 decides when the engine is hooked up or released.
     */
    private val disposables = arrayListOf<Disposable>()

    /**
     * Expiry, deletion and setting changes refresh both the list and the storage summary; status
     * and backplane setting changes are ignored.
     */
    private val engineObserver = object : Observers.IEngineObserver {
        override fun backplaneSettingChanged(i: Int) {}

        override fun engineStatusChanged(i: Int) {}

        override fun engineDidNotStart(reason: String?) {
            Timber.v("2 - [EngineObserver] [engineDidNotStart]. $reason")
        }

        override fun assetExpired(iIdentifier: IIdentifier) {
            downloadsSubject.onNext(assetDao.getDownloads())
            infoSubject.onNext(createDownloadsInfo())
        }

        override fun assetDeleted(s: String, s1: String) {
            downloadsSubject.onNext(assetDao.getDownloads())
            infoSubject.onNext(createDownloadsInfo())
        }

        override fun settingChanged(i: Int) {
            Timber.v("1 - [EngineObserver] [settingChanged]. There has been a change in settings.")
            downloadsSubject.onNext(assetDao.getDownloads())
            infoSubject.onNext(createDownloadsInfo())
        }
    }

    /**
     * Start and segment completion refresh only the list, progress refreshes only the summary,
     * completion, download errors and queue updates refresh both, and parse errors refresh only
     * the list.
     */
    private val queueObserver = object : Observers.IQueueObserver {
        override fun engineStartedDownloadingAsset(iIdentifier: IIdentifier) {
            Timber.v("1 - [QueueObserver] [engineStartedDownloadingAsset]")
            downloadsSubject.onNext(assetDao.getDownloads())
        }

        override fun enginePerformedProgressUpdateDuringDownload(iIdentifier: IIdentifier) {
            Timber.v("2 - [QueueObserver] [enginePerformedProgressUpdateDuringDownload]")
            infoSubject.onNext(createDownloadsInfo())
        }

        override fun engineCompletedDownloadingAsset(iIdentifier: IIdentifier) {
            Timber.v("3 - [QueueObserver] [engineCompletedDownloadingAsset]")
            downloadsSubject.onNext(assetDao.getDownloads())
            infoSubject.onNext(createDownloadsInfo())
        }

        override fun engineEncounteredErrorDownloadingAsset(iIdentifier: IIdentifier) {
            Timber.v("4 - [QueueObserver] [engineEncounteredErrorDownloadingAsset]")
            downloadsSubject.onNext(assetDao.getDownloads())
            infoSubject.onNext(createDownloadsInfo())
        }

        override fun engineCompletedDownloadingSegment(iIdentifier: IIdentifier) {
            Timber.v("5 - [QueueObserver] [engineCompletedDownloadingSegment]")
            downloadsSubject.onNext(assetDao.getDownloads())
        }

        override fun engineUpdatedQueue() {
            Timber.v("6 - [QueueObserver] [engineUpdatedQueue]")
            downloadsSubject.onNext(assetDao.getDownloads())
            infoSubject.onNext(createDownloadsInfo())
        }

        override fun engineEncounteredErrorParsingAsset(s: String) {
            Timber.v("7 - [QueueObserver] [engineEncounteredErrorParsingAsset]")
            downloadsSubject.onNext(assetDao.getDownloads())
        }
    }

    override fun getDownloadInfoObservable(): Observable<DownloadsInfoDTO> {
        // Each subscriber gets its own inner subscription to the subject, and registering it may
        // start the engine. Disposing the outer stream runs the cancellable, which disposes the
        // inner subscription and may stop the engine.
        return Observable.create { emitter: ObservableEmitter<DownloadsInfoDTO> ->
            val subscription = infoSubject.subscribe { data ->
                emitter.onNext(data)
            }

            registerDisposable(subscription)
            emitter.setCancellable { unregisterDisposable(subscription) }
        }
    }

    override fun getDownloadsObservable(): Observable<List<DownloadDTO>> {
        // Uses the same reference-counted pattern as the info stream, fed by the list subject
        // instead.
        return Observable.create { emitter: ObservableEmitter<List<DownloadDTO>> ->
            val subscription = downloadsSubject.subscribe { data ->
                emitter.onNext(data)
            }

            registerDisposable(subscription)
            emitter.setCancellable { unregisterDisposable(subscription) }
        }
    }

    override fun getPlaylist(download: DownloadDTO) {

    }

    override fun delete(downloads: List<DownloadDTO>) {

    }

    override fun initialise(force: Boolean) {
        try {
            // Runs on first use (stored version below 1) or when forced; otherwise the engine
            // settings already saved are left unchanged.
            if (force || SkySharedPrefData.getDownloadSettingsVersion(appContext) < VERSION_DOWNLOAD_SETTINGS) {
                virtuoso.settings.setHeadroom(1024)
                virtuoso.settings.setMaxStorageAllowed(-1)
                virtuoso.settings.setMaxPermittedSegmentErrors(10)
                virtuoso.settings.setBatteryThreshold(0.0f)
                virtuoso.settings.setCellularDataQuota(0) // 0 is not allowed
                virtuoso.settings.save()

                // Recorded only after save succeeds, so an exception above leaves the old version
                // in place and the next call tries again.
                SkySharedPrefData.setDownloadSettingsVersion(appContext, VERSION_DOWNLOAD_SETTINGS)
                Timber.v("Success initialising download settings. Current settings: ${createDownloadsInfo()}")
            } else {
                Timber.v("Settings have already been initialized")
            }
        } catch (ex: Exception) {
            // Failures are logged and reported but not rethrown, so the caller carries on without
            // learning that the settings were not applied.
            Timber.e(ex, "Error initialising download settings")
            LogUtils.logException(RuntimeException("Error while initialising download settings", ex))
        }
    }

    /**
     * A quota of -1 counts as allowed; after initialise writes 0, this reads false until
     * setAllowDownloadOverData(true) stores -1.
     */
    override fun getAllowDownloadOverData() = virtuoso.settings.cellularDataQuota == -1L

    override fun setAllowDownloadOverData(allowed: Boolean) {
        // Only -1 and 0 are written here, which matches the equality check in
        // getAllowDownloadOverData.
        virtuoso.settings.setCellularDataQuota(if (allowed) -1 else 0)
        virtuoso.settings.save()
    }

    override fun pauseDownloads() {

    }

    override fun resumeDownloads() {

    }

    override fun downloadContent(downloadRequest: DownloadRequestDTO, subCode: String): Observable<DownloadDTO> {
        return Observable.empty()
    }

    /**
     * Unregisters the backplane device with the given external id; emits whether one was found.
     */
    override fun removeDevice(deviceId: String): Single<Boolean> {
        // The engine reports its devices through a callback, so the Single completes from inside
        // that callback rather than when getDevices returns.
        return Single.create<Boolean> { emitter ->
            try {
                virtuoso.backplane.getDevices(object : IBackplane.IBackplaneDevicesObserver {
                    override fun backplaneDevicesComplete(devices: Array<out IBackplaneDevice>) {
                        // Matches on the external id; only the first match is unregistered, and
                        // when nothing matches the result is false rather than an error.
                        val iIdentifier = devices.firstOrNull { it.externalId() == deviceId }

                        if (iIdentifier != null) {
                            virtuoso.backplane.unregisterDevice(iIdentifier)
                            emitter.onSuccess(true)
                            return
                        }
                        emitter.onSuccess(false)
                    }
                })
            } catch (ex: Exception) {
                // Any exception raised while requesting the device list is wrapped and delivered
                // as the error of the Single.
                emitter.onError(RuntimeException("Error while removing device from backplane", ex))
            }
        }
    }

    override fun deleteAllCompleted() {
        // Keeps only downloads in the DOWNLOADED or EXPIRED state; for example, from a
        // downloading, a downloaded and an expired item, the last two are passed to the DAO
        // together with the engine service.
        assetDao.deleteDownloads(assetDao.getDownloads().filter {
            setOf(DownloadState.DOWNLOADED, DownloadState.EXPIRED)
                    .contains(it.state)
        }, virtuoso.service)
    }

    /**
     * Reports free bytes on the partition that holds the app's private files directory.
     */
    private fun getFreeStorage() = appContext.filesDir.freeSpace

    private fun getTotalStorage() = appContext.filesDir.totalSpace

    /**
     * Built fresh on each call, so the data flag, the downloaded size and the storage figures
     * reflect the state at the time of the event.
     */
    private fun createDownloadsInfo() = DownloadsInfoDTO(dataEnabled = getAllowDownloadOverData(),
            downloadsSize = assetDao.getDownloadsSize(), freeSpace = getFreeStorage(), totalSpace = getTotalStorage())

    private fun registerDisposable(subscription: Disposable) {
        // For the first subscriber, both observers are attached, the engine service is bound and
        // the engine is resumed, so events can start to flow.
        if (disposables.size == 0) {
            virtuoso.addObserver(engineObserver)
            virtuoso.addObserver(queueObserver)
            virtuoso.service.bind()
            virtuoso.onResume()
        }

        disposables.add(subscription)
    }

    private fun unregisterDisposable(subscription: Disposable) {
        // The subject subscription may already be disposed, so it is disposed only while it is
        // still live.
        if (subscription.isDisposed.not()) {
            subscription.dispose()
        }

        disposables.remove(subscription)

        // Once the last subscriber is gone, the observers are detached and the engine is unbound
        // and paused, reversing registerDisposable.
        if (disposables.size == 0) {
            virtuoso.removeObserver(engineObserver)
            virtuoso.removeObserver(queueObserver)
            virtuoso.service.unbind()
            virtuoso.onPause()
        }
    }
}
