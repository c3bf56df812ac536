/*
 * Queues HLS downloads through the Virtuoso SDK and publishes the list of stored downloads as Rx
 * streams. downloadContent runs a chain of Singles: build the DTO, check the network, reject
 * active assets, clear invalid leftovers, fetch the thumbnail, check entitlement and fetch a
 * license. It then asks the asset manager to create the segmented asset, and the permission
 * callback emits QUEUED or an error. While observers are registered between onResume and onPause,
 * SDK queue and engine events call refreshDownloads. That pushes a fresh AssetDao snapshot into
 * the emitter saved by getDownloads.
 */
package nz.co.solrovik.vod.download2go

import android.content.Context
import android.util.Log

import com.briridor.virtuososdk.client.IAsset
import com.briridor.virtuososdk.client.IAssetManager
import com.briridor.virtuososdk.client.IIdentifier
import com.briridor.virtuososdk.client.IQueue
import com.briridor.virtuososdk.client.ISegment
import com.briridor.virtuososdk.client.ISegmentedAsset
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver
import com.briridor.virtuososdk.client.Observers
import com.briridor.virtuososdk.client.Virtuoso

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.functions.Function

import java.net.URL

import nz.co.solrovik.skyconrad.utils.FileUtils
import nz.co.solrovik.skyconrad.utils.LogUtils
import nz.co.solrovik.skyconrad.utils.VODUtils
import nz.co.solrovik.skyconrad.utils.isNetworkAvailable
import nz.co.solrovik.vod.download2go.DownloadDTO.DownloadState.ERROR
import nz.co.solrovik.vod.download2go.DownloadDTO.DownloadState.QUEUED
import nz.co.solrovik.vod.download2go.DownloadDTO.DownloadState.REQUESTED
import nz.co.solrovik.vod.download2go.Reason.ASSET_ALREADY_DOWNLOADED
import nz.co.solrovik.vod.download2go.Reason.CONNECTION_ERROR

class DownloadManager(private val context: Context) {

	private val virtuoso = Virtuoso(context.applicationContext)
	private val service = virtuoso.getService()
	private val assetDao = AssetDao(virtuoso)
	private val mpxManager = MPXManager(context)

	/**
	 * Only the latest getDownloads subscriber is kept, because each subscription overwrites this
	 * field and earlier subscribers stop getting refreshes. It stays null until getDownloads is
	 * first subscribed.
	 */
	private var downloadsEmitter: ObservableEmitter<List<DownloadDTO>>? = null

	/**
	 * Every queue event except progress updates re-reads the whole download list, so completing a
	 * segment is the finest step at which the list changes.
	 */
	private val queueObserver = object : Observers.IQueueObserver {
		override fun enginePerformedProgressUpdateDuringDownload(asset: IIdentifier) {
		}

		override fun engineStartedDownloadingAsset(asset: IIdentifier) {
			Log.v(TAG, "1 - [QueueObserver] [engineStartedDownloadingAsset]")
			refreshDownloads()
		}

		override fun engineCompletedDownloadingAsset(asset: IIdentifier) {
			Log.v(TAG, "3 - [QueueObserver] [engineCompletedDownloadingAsset]")
			refreshDownloads()
		}

		override fun engineEncounteredErrorDownloadingAsset(asset: IIdentifier) {
			Log.v(TAG, "4 - [QueueObserver] [engineEncounteredErrorDownloadingAsset]")
			refreshDownloads()
		}

		override fun engineCompletedDownloadingSegment(asset: IIdentifier) {
			Log.v(TAG, "5 - [QueueObserver] [engineCompletedDownloadingSegment]")
			refreshDownloads()
		}

		override fun engineUpdatedQueue() {
			Log.v(TAG, "6 - [QueueObserver] [engineUpdatedQueue]")
			refreshDownloads()
		}

		override fun engineEncounteredErrorParsingAsset(url: String) {
			Log.v(TAG, "7 - [QueueObserver] [engineEncounteredErrorParsingAsset]")
			refreshDownloads()
		}
	}

	/**
	 * Deletions, expiry and engine status changes refresh the list, while setting changes and a
	 * failed engine start only log or do nothing.
	 */
	private val engineObserver = object : Observers.IEngineObserver {

		override fun settingChanged(bits: Int) {
		}

		override fun backplaneSettingChanged(bits: Int) {
		}

		override fun assetDeleted(assetId: String, notes: String) {
			Log.v(TAG, "8 - [EngineObserver] [assetDeleted]. An Asset has been deleted.")
			refreshDownloads()
		}

		override fun assetExpired(assetId: IIdentifier) {
			Log.v(TAG, "9 - [EngineObserver] [assetExpired]. An Asset has expired.")
			refreshDownloads()
		}

		override fun engineStatusChanged(state: Int) {
			Log.v(TAG, "10 - [EngineObserver] [engineStatusChanged]. Engine change state to $state.")
			refreshDownloads()
		}

		override fun engineDidNotStart(message: String?) {
			Log.v(TAG, "11 - [EngineObserver] [engineDidNotStart]. $message")
		}
	}

	/**
	 * Emits the current snapshot at once, then stores the emitter so later SDK events can push new
	 * snapshots; this stream never completes by itself.
	 */
	fun getDownloads(): Observable<List<DownloadDTO>> {
		return Observable.create {
			it.onNext(assetDao.getDownloads())
			downloadsEmitter = it
		}
	}

	/**
	 * Gives a one-shot snapshot that completes immediately and is never registered for refreshes.
	 */
	fun getDownloadsWithComplete(): Observable<List<DownloadDTO>> {
		return Observable.create {
			it.onNext(assetDao.getDownloads())
			it.onComplete()
		}
	}

	/**
	 * The first failing Single ends the chain with an error before any SDK asset is created. The
	 * license Single's value is ignored; startHlsDownload receives the DTO returned by
	 * checkEntitlement.
	 */
	fun downloadContent(downloadRequest: DownloadRequestDTO, subCode: String): Observable<DownloadDTO> {
		return createDownloadDto(downloadRequest)
				.flatMap { checkConnection(it) }
				.flatMap { ensureNotActive(it) }
				.flatMap { removeInvalidAsset(it) }
				.flatMap { attachThumbnail(it) }
				.flatMap { mpxManager.checkEntitlement(it, subCode) }
				.flatMapObservable { download -> mpxManager.downloadLicense(download)
						.flatMapObservable { startHlsDownload(download) } }
	}

	fun delete(downloads: List<DownloadDTO>) {
		assetDao.deleteDownloads(downloads, service)
	}

	fun getPlaylist(download: DownloadDTO): Single<DownloadDTO> {
		return assetDao.getPlaylist(download)
	}

	fun pauseDownloads() {
		service.pauseDownloads()
	}

	fun resumeDownloads() {
		service.resumeDownloads()
	}

	/**
	 * Clears any invalid stored asset for this content before it is queued again, then passes the
	 * same DTO on unchanged.
	 */
	private fun removeInvalidAsset(download: DownloadDTO): Single<DownloadDTO> {
		return Single.create { emitter ->
			assetDao.deleteInvalid(download)
			emitter.onSuccess(download)
		}
	}

	/**
	 * Saves the tile image to the images directory under parentContentID and retries once. On
	 * failure it substitutes an empty string, so a missing image never fails the download. The
	 * emitted string replaces parentThumbnailUrl.
	 */
	private fun attachThumbnail(dto: DownloadDTO): Single<DownloadDTO> {
		return FileUtils.downloadFile(VODUtils.getImageURL(dto.metaData.parentThumbnailUrl, "CatchupProductTileTab"),
			FileUtils.getImagesFileDirPath(context) + dto.metaData.parentContentID)
				.retry(1)
				.onErrorResumeNext(ImageErrorFallback())
				.flatMap(ThumbnailUrlApplier(dto))
	}

	/**
	 * Stamps availabilityStart with the current time in seconds. An invalid manifest URL throws
	 * inside subscribe, and Single.create turns that into onError.
	 */
	private class DownloadRequestMapper(private val dto: DownloadRequestDTO) : SingleOnSubscribe<DownloadDTO> {
		override fun subscribe(emitter: SingleEmitter<DownloadDTO>) {
			val currentTimeInSeconds = getCurrentTimeInSeconds()

			val download = DownloadDTO(
				contentId = dto.contentId,
				metaData = dto.metaData,
				onlineManifestUrl = URL(dto.manifestUrl),
				availabilityEnd = dto.availabilityEnd,
				availabilityStart = currentTimeInSeconds,
				state = REQUESTED
			)

			// For example, availabilityEnd 1000 with a current time of 1000 is rejected, while
			// 1001 passes.
			if (dto.availabilityEnd <= currentTimeInSeconds) {
				val e = Exception("Assets are duplicated. This is likely a UI issue or and edge case.")
				LogUtils.logException(e)
				emitter.onError(e)
			} else {
				emitter.onSuccess(download)
			}
		}
	}

	private fun createDownloadDto(dto: DownloadRequestDTO): Single<DownloadDTO> {
		return Single.create(DownloadRequestMapper(dto))
	}

	/**
	 * The error carries a copy marked ERROR with CONNECTION_ERROR, so subscribers receive a DTO
	 * already in its failed state.
	 */
	private fun checkConnection(download: DownloadDTO): Single<DownloadDTO> {
		return Single.create { emitter ->
			if (!isNetworkAvailable(context)) {
				Log.w(TAG, "There is no Internet connection. Download can't proceed.")

				emitter.onError(
						DownloadException(
							download.copy(state = ERROR,
								stateReason = CONNECTION_ERROR), CONNECTION_ERROR))
			} else {
				emitter.onSuccess(download)
			}
		}
	}

	/**
	 * On rejection the DTO is passed unchanged, still REQUESTED, with ASSET_ALREADY_DOWNLOADED as
	 * the reason.
	 */
	private fun ensureNotActive(download: DownloadDTO): Single<DownloadDTO> {
		return Single.create { emitter ->
			if (assetDao.isActive(download)) {
				// Asset is already being downloaded
				emitter.onError(DownloadException(download, ASSET_ALREADY_DOWNLOADED))
			} else {
				// Asset is new
				emitter.onSuccess(download)
			}
		}
	}

	/**
	 * Logs any image failure and recovers with an empty string instead of propagating the error.
	 */
	private class ImageErrorFallback : Function<Throwable, Single<String>> {
		override fun apply(t: Throwable): Single<String> {
			return handleImageError(t)
		}

		private fun handleImageError(it: Throwable): Single<String> {
			Log.e(TAG, "Image download failed", it)
			LogUtils.logException(RuntimeException("Image download failed while queueing", it))
			return Single.just("")
		}
	}

	/**
	 * Produces a new DTO with a copied metaData, leaving the captured dto untouched.
	 */
	private class ThumbnailUrlApplier(private val dto: DownloadDTO) : Function<String, Single<DownloadDTO>> {
		override fun apply(t: String): Single<DownloadDTO> {
			return applyThumbnailUrl(t)
		}

		private fun applyThumbnailUrl(url: String): Single<DownloadDTO> {
			val data = dto.metaData.copy(parentThumbnailUrl = url)
			return Single.just(dto.copy(metaData = data))
		}
	}

	/**
	 * Emits at most one QUEUED item or one error and never completes. Later progress is visible
	 * only through the getDownloads stream.
	 */
	private fun startHlsDownload(download: DownloadDTO): Observable<DownloadDTO> {
		return Observable.create { emitter ->
			val assetManager = virtuoso.assetManager

			val permissionObserver = object : IQueue.IQueuedAssetPermissionObserver {
				override fun onQueuedWithAssetPermission(queued: Boolean, permitted: Boolean, asset: IAsset?, error: Int) {
					Log.i(TAG, "Downloading HLS item. On queued with asset reason: QUEUED: $queued. PERMITTED: $permitted")

					// Do nothing in case Rx has already finished
					if (!emitter.isDisposed) {
						if (queued && permitted) {
							// Asset added to queue and permission to download - report it as queued
							emitter.onNext(download.copy(state = QUEUED))
						} else {
							// Asset wasn't added and just failed to be QUEUED or PERMITTED
							val reason = mapErrorToReason(error)

							// Download failed - Notify Rx subscribers
							emitter.onError(DownloadException(
									download.copy(state = ERROR, stateReason = reason), reason))

							// Everything else except download forbidden is recoverable
							// Therefore, if failure is not recoverable delete the asset directly
							if (!isRecoverable(reason)) {
								assetDao.deleteInvalid(download)
							}
						}
					}

					// Runs even when the Rx subscriber is disposed, so the downloads list still
					// reflects the queueing outcome.
					refreshDownloads()
				}
			}
			// This observer sets the availability window and expiry on the asset before it enters
			// the queue.
			val assetObserver = createAssetObserver(download, assetManager)

			val json = download.metaData.toJson()
			Log.i(TAG, "Downloading HLS item. Creating Asset.")
			assetManager.createHLSSegmentedAssetAsync(assetObserver,
					download.onlineManifestUrl, Int.MAX_VALUE, download.contentId, json, false, true, permissionObserver)
		}
	}

	private fun createAssetObserver(dto: DownloadDTO, assetManager: IAssetManager): ISegmentedAssetFromParserObserver {
		return object : ISegmentedAssetFromParserObserver {
			/**
			 * Each segment is fetched from its remote path as parsed.
			 */
			override fun didParseSegment(segment: ISegment): String {
				return segment.remotePath
			}

			/**
			 * A null asset is skipped. Otherwise the window and expiry values are set and then
			 * persisted through assetManager.update.
			 */
			override fun willAddToQueue(aHlsFile: ISegmentedAsset?) {
				Log.i(TAG, "Downloading HLS item. Will Add to Queue!")
				aHlsFile?.run {
					setStartWindow(dto.availabilityStart)
					setEndWindow(dto.availabilityEnd)

					// Fall back to the defaults when the backplane has no expiry configured
					setEap(if (virtuoso.backplane.settings.expiryAfterPlay == Long.MAX_VALUE) DEFAULT_EAP
							else virtuoso.backplane.settings.expiryAfterPlay)
					// For example, a backplane value of Long.MAX_VALUE becomes DEFAULT_EAD, which
					// is 2,592,000 seconds.
					setEad(if (virtuoso.backplane.settings.expiryAfterDownload == Long.MAX_VALUE) DEFAULT_EAD
							else virtuoso.backplane.settings.expiryAfterDownload)

					assetManager.update(this)
				}
			}

			/**
			 * Only logs, because success or failure is reported through the permission observer
			 * instead.
			 */
			override fun complete(aHlsFile: ISegmentedAsset, aError: Int, addedToQueue: Boolean) {
				Log.i(TAG, "Downloading HLS item. On Complete!")
			}
		}
	}

	// Maps the error code reported when queueing an asset to a download failure reason
	private fun mapErrorToReason(errorCode: Int): Reason {
		// Any code not listed maps to UNKNOWN; for example, 16 gives ACCOUNT_ACCESS_DENIED and 5
		// gives UNKNOWN.
		return when (errorCode) {
			13, 16 -> Reason.ACCOUNT_ACCESS_DENIED
			14 -> Reason.ASSET_DOWNLOAD_DENIED
			-2 -> Reason.CONNECTION_ERROR
			else -> Reason.UNKNOWN
		}
	}

	/**
	 * Only ASSET_DOWNLOAD_DENIED counts as unrecoverable, which is what triggers the immediate
	 * delete in the permission observer.
	 */
	private fun isRecoverable(reason: Reason): Boolean {
		return reason != Reason.ASSET_DOWNLOAD_DENIED
	}

	/**
	 * Does nothing until getDownloads has a live subscriber. Each call runs a full DAO query from
	 * inside an SDK callback.
	 */
	private fun refreshDownloads() {
		if (downloadsEmitter?.isDisposed == false) {
			downloadsEmitter?.onNext(assetDao.getDownloads())
		}
	}

	/**
	 * Removing the observers first stops SDK events from refreshing the list after the engine is
	 * paused and the service unbound.
	 */
	fun onPause() {
		virtuoso.removeObserver(engineObserver)
		virtuoso.removeObserver(queueObserver)

		virtuoso.onPause()
		service.unbind()

		mpxManager.release()
	}

	/**
	 * Must run before downloads are queued, because the observers and service binding that drive
	 * refreshes are set up here.
	 */
	fun onResume() {
		virtuoso.onResume()
		virtuoso.addObserver(engineObserver)
		virtuoso.addObserver(queueObserver)

		service.bind()

		mpxManager.create()
	}

	companion object {
		private val TAG = DownloadManager::class.java.simpleName
		/**
		 * 2 × 24 × 60 × 60 gives 172,800 seconds.
		 */
		val DEFAULT_EAP = (2 * 24 * 60 * 60).toLong()
		val DEFAULT_EAD = (30 * 24 * 60 * 60).toLong()
	}
}
