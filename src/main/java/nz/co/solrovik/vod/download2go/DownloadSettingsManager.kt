package nz.co.solrovik.vod.download2go

import android.content.Context
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

import com.briridor.virtuososdk.client.IBackplane
import com.briridor.virtuososdk.client.IBackplaneDevice
import com.briridor.virtuososdk.client.IIdentifier
import com.briridor.virtuososdk.client.IService
import com.briridor.virtuososdk.client.Observers
import com.briridor.virtuososdk.client.Virtuoso

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

import nz.co.solrovik.skyconrad.utils.LogUtils
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData

/**
 * Wraps the Virtuoso download engine's settings and stored downloads, and streams storage and
 * cellular-data info to one subscriber while the parent lifecycle is resumed.
 */
class DownloadSettingsManager(
        private val context: Context,
        // Observers are attached and detached following this lifecycle's resume and pause events
        parentLifecycle: Lifecycle
) {

    companion object {
        private val logTag = DownloadSettingsManager::class.java.simpleName
        const val DOWNLOAD_SETTINGS_VERSION_VALUE = 1
    }

    private var downloadsInfoEmitter: ObservableEmitter<DownloadsInfoDTO>? = null
    private val virtuoso = Virtuoso(context.applicationContext)
    private val assetDao = AssetDao(virtuoso)
    private val service: IService = virtuoso.service

    private val engineObserver = object : Observers.IEngineObserver {

        override fun assetExpired(identifier: IIdentifier) {
            // Send the update to the UI
            pushInfo(createInfo())
        }

        override fun assetDeleted(assetId: String, externalId: String) {
            // Send the update to the UI
            pushInfo(createInfo())
        }

        override fun settingChanged(setting: Int) {
            Log.v(logTag, "1 - [EngineObserver] [settingChanged]. There has been a change in settings.")

            pushInfo(createInfo())
        }

        override fun backplaneSettingChanged(setting: Int) {
            // No updates to be pushed to the UI
        }

        override fun engineDidNotStart(msg: String?) {
            Log.v(logTag, "2 - [EngineObserver] [engineDidNotStart]. $msg")
        }

        override fun engineStatusChanged(status: Int) {
            // No updates to be pushed to the UI
        }
    }

    private val queueObserver = object : Observers.IQueueObserver {

        override fun engineCompletedDownloadingAsset(assetIdentifier: IIdentifier) {
            pushInfo(createInfo())
        }

        override fun engineCompletedDownloadingSegment(segmentIdentifier: IIdentifier) {
            // No updates to be pushed to the UI
        }

        // Fires on each progress update, so a subscriber can receive many emissions during a
        // single download.
        override fun enginePerformedProgressUpdateDuringDownload(progressIdentifier: IIdentifier) {
            pushInfo(createInfo())
        }

        override fun engineEncounteredErrorParsingAsset(errorDescription: String) {
            // No updates to be pushed to the UI
        }

        override fun engineEncounteredErrorDownloadingAsset(errorIdentifier: IIdentifier) {
            pushInfo(createInfo())
        }

        override fun engineStartedDownloadingAsset(downloadIdentifier: IIdentifier) {
            // No updates to be pushed to the UI
        }

        override fun engineUpdatedQueue() {
            Log.v(logTag, "4 - [QueueObserver] [engineUpdatedQueue]")
            pushInfo(createInfo())
        }

    }

    init {
        // The engine is started before the lifecycle observer is registered, since that observer
        // binds to the service on resume. It comes after the observers, which a lifecycle that is
        // already resumed hands to the engine at once.
        BackplaneManager.startVirtuoso(context, virtuoso)
        parentLifecycle.addObserver(ParentLifecycleObserver())
    }

    /**
     * The quota is saved at once so the choice survives a restart.
     */
    fun allowDownloadsOverData(dataAllowed: Boolean) {
        // The cellular quota is the limit of data that may be spent on downloading with cellular data.
        // -1 means no limit, 0 means no downloads over cellular data.
        virtuoso.settings.cellularDataQuota = if (dataAllowed) -1 else 0
        virtuoso.settings.save()
    }

    fun getDownloadsInfo(): Observable<DownloadsInfoDTO> {
        // Only one emitter is kept: each new subscription replaces the previous one, which then
        // stops receiving updates.
        return Observable.create(ObservableOnSubscribe { emitter ->
            downloadsInfoEmitter = emitter

            // Send the current value to the new subscriber
            pushInfo(createInfo())
        })
    }

    fun deleteAllCompleted() {
        val downloadsToDelete = assetDao.getDownloads().filter {
            // Only finished or expired downloads are removed; queued, in-progress and failed ones
            // stay.
            it.state in setOf(DownloadDTO.DownloadState.DOWNLOADED, DownloadDTO.DownloadState.EXPIRED)
        }

        assetDao.deleteDownloads(downloadsToDelete, service)
    }

    fun getDownloads(): List<DownloadDTO> = assetDao.getDownloads()

    /**
     * Sets up the default Briridor settings if they have not been set already, or always when [force] is true.
     * A 'download settings version' value is stored in Shared Preferences in order to record it.
     */
    fun setBriridorDefaults(force: Boolean) {
        try {
            // Raising DOWNLOAD_SETTINGS_VERSION_VALUE reapplies these defaults once on the next
            // call, then the stored version stops further runs unless force is set.
            if (force || SkySharedPrefData.getDownloadSettingsVersion(context) < DOWNLOAD_SETTINGS_VERSION_VALUE) {
                virtuoso.settings.headroom = 1024 // Basic headroom to give the engine some breathing room
                virtuoso.settings.maxStorageAllowed = -1 // No limit
                virtuoso.settings.maxPermittedSegmentErrors = 10 // Max allowed errors downloading before giving up
                virtuoso.settings.batteryThreshold = 0f // Run regardless of the battery level
                virtuoso.settings.cellularDataQuota = 0L // Do not download over cellular data
                virtuoso.settings.save()
                // The version is stored only after save() succeeds, so a failed attempt is retried
                // on the next call.
                SkySharedPrefData.setDownloadSettingsVersion(context, DOWNLOAD_SETTINGS_VERSION_VALUE)
                Log.v(logTag, "Success initialising download settings. Current settings: ${createInfo()}")
            } else {
                Log.v(logTag, "Settings have already been initialized")
            }
        } catch (e: Exception) {
            Log.e(logTag, "Error initialising download settings", e)
            LogUtils.logException(RuntimeException("Error while initialising download settings", e))
        }
    }

    /**
     * Only the unlimited quota of -1 counts as enabled; 0 or any positive limit reads as disabled.
     */
    fun isDataEnabled(): Boolean =
        virtuoso.settings.cellularDataQuota == -1L

    fun removeDevice(deviceID: String): Observable<Any> {
        // The Observable completes or fails from inside the backplane callback; the catch only
        // covers errors thrown while making the request.
        return Observable.create { emitter ->
            try {
                virtuoso.backplane.getDevices(object : IBackplane.IBackplaneDevicesObserver {
                    override fun backplaneDevicesComplete(devices: Array<IBackplaneDevice>) {
                        // The first device whose external id matches is unregistered.
                        val device = devices.find { it.externalId() == deviceID }
                        if (device != null) {
                            virtuoso.backplane.unregisterDevice(device)
                            emitter.onComplete()
                        } else {
                            emitter.onError(RuntimeException("Device with ID $deviceID cannot be found on backplane"))
                        }
                    }
                })
            } catch (e: Exception) {
                emitter.onError(RuntimeException("Error while removing device from backplane", e))
            }
        }
    }

    private fun pushInfo(downloadsInfoDTO: DownloadsInfoDTO) {
        // Skips the push when nobody has subscribed yet or the subscriber has disposed.
        if (downloadsInfoEmitter?.isDisposed == false) {
            downloadsInfoEmitter?.onNext(downloadsInfoDTO)
        }
    }

    private fun createInfo() = DownloadsInfoDTO(
            isDataEnabled(),
            assetDao.getDownloadsSize(),
            getFreeSpace(),
            getTotalSpace())

    /**
     * Free and total space are both measured on the volume holding the app's internal files
     * directory.
     */
    private fun getFreeSpace(): Long {
        val dir = context.filesDir
        return dir.freeSpace
    }

    private fun getTotalSpace(): Long {
        val dir = context.filesDir
        return dir.totalSpace
    }

    inner class ParentLifecycleObserver : LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun onPause(source: LifecycleOwner) {
            // Undoes onResume: observers are detached, the service is unbound and the engine is
            // paused.
            virtuoso.removeObserver(engineObserver)
            virtuoso.removeObserver(queueObserver)

            service.unbind()
            virtuoso.onPause()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun onResume(source: LifecycleOwner) {
            // Attach observer to engine and queue
            virtuoso.addObserver(engineObserver)
            virtuoso.addObserver(queueObserver)

            service.bind()
            virtuoso.onResume()
        }
    }
}
