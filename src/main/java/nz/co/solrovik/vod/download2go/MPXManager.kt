/*
 * Obtains a DRM license for a download and stores it on the device, using the Adobe media player's
 * DRM manager. downloadLicense chains the steps in order: it gets an MPX token (cached in
 * UserManager or requested over REST), loads the online manifest to receive DRM metadata, sets the
 * token as the DRM authentication token, acquires the license and stores its bytes. The drmManager
 * field is captured when metadata arrives and is used by every later DRM step, so metadata must be
 * fetched first. create() must run before any other call, and a failed chain clears the cached
 * token and retries once.
 */
package nz.co.solrovik.vod.download2go

import android.content.Context
import android.text.TextUtils
import android.util.Log

import com.adobe.mediacore.DRMMetadataInfoEvent
import com.adobe.mediacore.DRMMetadataInfoEventListener
import com.adobe.mediacore.MediaPlayer
import com.adobe.mediacore.MediaPlayerEvent
import com.adobe.mediacore.MediaResource
import com.adobe.mediacore.drm.DRMAcquireLicenseListener
import com.adobe.mediacore.drm.DRMAcquireLicenseSettings
import com.adobe.mediacore.drm.DRMLicense
import com.adobe.mediacore.drm.DRMManager
import com.adobe.mediacore.drm.DRMMetadata
import com.adobe.mediacore.drm.DRMOperationCompleteListener
import com.google.gson.Gson
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import nz.co.solrovik.skyconrad.network.APIConstants
import nz.co.solrovik.skyconrad.utils.VODUtils
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData
import nz.co.solrovik.vod.auth.UserManager
import nz.co.solrovik.vod.auth.renewToken
import nz.co.solrovik.vod.data.rest.dto.MPXTokenDTO
import nz.co.solrovik.vod.player.manager.DrmManager
import nz.co.solrovik.vod.playervod.MPXRestModule
import nz.co.solrovik.vod.playervod.VODMPXRestService

class MPXManager(private val context: Context) {
    /**
     * Set only by create(); calling downloadLicense or release before create() reaches an
     * uninitialised lateinit property.
     */
    private lateinit var mediaPlayer: MediaPlayer
    /**
     * Null until the first DRM metadata event, where the listener copies it from the player; the
     * later DRM steps reach it through safe calls.
     */
    private var drmManager: DRMManager? = null
    /**
     * Computed once per instance and sent with every MPX token request.
     */
    private val deviceId = getDeviceId(context)

    companion object {
        private val TAG = MPXManager::class.java.simpleName
    }

    fun create() {
        mediaPlayer = MediaPlayer(context.applicationContext)
    }

    fun release() {
        mediaPlayer.release()
    }

    /**
     * retry defaults to true and the recursive call passes false, so there are at most two
     * attempts. Example: the cached token is stale, so the chain fails, the token is removed, and
     * the second attempt requests a fresh token because the cache is now empty.
     */
    fun downloadLicense(download: DownloadDTO, retry: Boolean = true): Single<Boolean> =
        fetchMpxToken(download)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { mpxToken ->
                UserManager.getInstance(context).mpxToken = mpxToken
                // Nested inside the token's flatMap so that both the token and the metadata are in
                // scope for setDrmAuthToken.
                fetchDrmMetadata(download).flatMap { drmMetadata ->
                    setDrmAuthToken(
                        mpxToken,
                        drmMetadata
                    )
                }
            }
            .flatMap {
                acquireLicense(it)
            }
            .flatMap {
                storeLicense(it)
            }
            .onErrorResumeNext { error ->
                UserManager.getInstance(context).removeMpxToken()
                if (retry) {
                    downloadLicense(download, false)
                } else {
                    Single.error(error)
                }
            }

    /**
     * Emits the same download when the user's subscriptions cover subCode. Missing user data or
     * missing subscriptions fail with the same ENTITLEMENT_ERROR as a missing subscription.
     */
    fun checkEntitlement(download: DownloadDTO, subCode: String) = Single.create<DownloadDTO> { emitter ->
        if (UserManager.getInstance(context).userData != null && UserManager.getInstance(context).userData.subscriptions != null) {
            if (VODUtils.isSubscribedToPlayContent(subCode, UserManager.getInstance(context).userData.subscriptions)) {
                emitter.onSuccess(download)
            } else {
                emitter.onError(DownloadException(download, Reason.ENTITLEMENT_ERROR))
            }
        } else {
            emitter.onError(DownloadException(download, Reason.ENTITLEMENT_ERROR))
        }
    }

    private fun fetchMpxToken(download: DownloadDTO): Single<String> {
        val mpxToken = UserManager.getInstance(context).mpxToken

        // TextUtils.isEmpty treats both null and "" as empty, so either value triggers a network
        // request.
        return if (!TextUtils.isEmpty(mpxToken)) {
            Log.d(TAG, "mpxTokenDTO != null")
            Single.just(mpxToken)
        } else {
            Log.d(TAG, "mpxTokenDTO == null")
            return requestMpxToken()
                .onErrorResumeNext { error: Throwable ->
                    when ((error as HttpException).code()) {
                        403 -> renewAndRequestMpxToken().onErrorResumeNext { handleMpxTokenError(it as HttpException, download) }
                        400 -> handleMpxTokenError(error, download)
                        else -> throw Exception("Something happened when trying to start the download")
                    }
                }
                .map(TokenExtractor)
        }
    }

    /**
     * 1) Renew skyToken
     * 2) Request new MPXToken
     * @return a single which will only be called when skyToken is successfully renewed
     */
    private fun renewAndRequestMpxToken(): Single<MPXTokenDTO> = renewToken(context).flatMap {
        requestMpxToken()
    }

    /**
     * Reads the error body as JSON into MpxError. Only the code "maximum_registration_limit"
     * becomes a DownloadException with MAX_DEVICES_REACHED, carrying a copy of the download set to
     * the ERROR state. Any other code, or an absent body, yields a generic exception.
     */
    private fun handleMpxTokenError(e: HttpException, download: DownloadDTO): Single<MPXTokenDTO> {
        val responseBody = e.response()?.errorBody()
        if (responseBody != null) {
            // A ResponseBody can be read only once, so the string is read a single time and
            // reused.
            val string = responseBody.string()
            val mpxError: MpxError
            if (string != null) {
                mpxError = Gson().fromJson(string, MpxError::class.java)
                val errorDataCode = mpxError.code
                return if (errorDataCode != null && errorDataCode == "maximum_registration_limit") {
                    Single.error(DownloadException(download.copy(
                        state = DownloadDTO.DownloadState.ERROR, stateReason = Reason.MAX_DEVICES_REACHED
                    ), Reason.MAX_DEVICES_REACHED))
                } else {
                    Single.error(Exception("An HTTP 400 was returned but it doesn't bring a valid code."))
                }
            }
        }
        return Single.error(Exception("An HTTP 400 was returned but it doesn't bring a valid code."))
    }

    /**
     * Builds the service from MPXRestModule's Retrofit instance on each call. The profile ID and
     * session token are read from shared preferences at call time, so a renewed session token is
     * picked up after renewToken.
     */
    private fun requestMpxToken(): Single<MPXTokenDTO> {
        return MPXRestModule.getRetrofit().create(VODMPXRestService::class.java).getMpxToken(
            VODUtils.MPXTokenUrl,
            SkySharedPrefData.getAuthProfileID(context),
            deviceId,
            APIConstants.getPartnerID(),
            VODUtils.getDeviceDescription(),
            SkySharedPrefData.getAuthSessionToken(context))
    }

    /**
     * Registers the DRM_METADATA listener before replacing the resource, so the event cannot fire
     * before anyone is listening. Disposing the Single removes the listener.
     */
    private fun fetchDrmMetadata(download: DownloadDTO) = Single.create<DRMMetadata> { emitter ->
        try {
            val listener =
                object : DRMMetadataInfoEventListener {
                    override fun onDRMMetadataInfo(drmMetadataInfo: DRMMetadataInfoEvent?) {
                        val drmMetadata = drmMetadataInfo?.getDRMMetadataInfo()?.getDRMMetadata()
                        if (drmMetadata != null) {
                            drmManager = mediaPlayer.drmManager
                            emitter.onSuccess(drmMetadata)
                            // Resets the player after emitting: the metadata is all that is
                            // needed, and the player is left clear for the next download.
                            mediaPlayer.reset()
                        } else {
                            emitter.onError(Exception("Drm metadata failure"))
                        }
                    }
                }
            mediaPlayer.addEventListener(MediaPlayerEvent.DRM_METADATA, listener)
            emitter.setCancellable { mediaPlayer.removeEventListener(MediaPlayerEvent.DRM_METADATA, listener) }

            val mediaResource = MediaResource("${download.onlineManifestUrl}", MediaResource.Type.HLS, null)
            mediaPlayer.replaceCurrentResource(mediaResource)

        } catch (e: Exception) {
            // Exceptions thrown by the player calls, such as an uninitialised mediaPlayer, are
            // reported through the emitter instead of escaping from the Single.
            emitter.onError(Exception("User closed the application before mediaPlayer was run. ${e.message}"))
        }
    }

    /**
     * Persists the acquired license bytes through the DRM manager and emits true when the store
     * completes; DRM errors carry the major and minor codes in the message.
     */
    private fun storeLicense(license: DRMLicense): Single<Boolean> = Single.create { emitter ->
        drmManager?.storeLicenseBytes(license.toBytes(), object : DRMOperationCompleteListener {
            override fun onDRMOperationComplete() {
                Log.v(TAG, "License has been downloaded and stored successfully.")
                emitter.onSuccess(true)
            }

            override fun onDRMError(major: Int, minor: Int, shortMessage: String?, longMessage: String?) {
                Log.v(TAG, "License NOT stored. [$major] [$minor]: [$shortMessage] [$longMessage]")
                emitter.onError(Exception("License could not be stored. [$major] [$minor]: [$shortMessage] [$longMessage]"))
            }
        })
    }

    /**
     * Uses DRMAcquireLicenseSettings.FORCE_REFRESH. On failure, the exception built by
     * DrmManager.logDrmException from the error codes is passed on.
     */
    private fun acquireLicense(metadata: DRMMetadata): Single<DRMLicense> = Single.create { emitter ->
        // Acquire the license for the DRMMetadata provided from the DRMMetadataInfoEventListener
        drmManager?.acquireLicense(metadata, DRMAcquireLicenseSettings.FORCE_REFRESH, object : DRMAcquireLicenseListener {
            override fun onLicenseAcquired(license: DRMLicense) {
                emitter.onSuccess(license)
            }

            override fun onDRMError(major: Int, minor: Int, shortMessage: String?, longMessage: String?) {
                Log.v(TAG, "Error acquiring the DRM license: [$major] [$minor]: [$shortMessage] [$longMessage]")
                val error = DrmManager.logDrmException(major, minor, shortMessage, longMessage)
                emitter.onError(error)
            }
        })
    }

    /**
     * Sends the MPX token as UTF-8 bytes to the server URL taken from the metadata. On success it
     * emits the same metadata, so the next flatMap can acquire the license with it.
     */
    private fun setDrmAuthToken(token: String, metadata: DRMMetadata) = Single.create<DRMMetadata> { emitter ->
        Log.v(TAG, "Setting DRM Authentication token.")
        val tokenToPassToDrm = token.toByteArray(Charsets.UTF_8)
        drmManager?.setAuthenticationToken(metadata, metadata.serverUrl, tokenToPassToDrm, object : DRMOperationCompleteListener {
            override fun onDRMOperationComplete() {
                Log.w(TAG, "DRM Operation complete. Token successfully validated.")
                emitter.onSuccess(metadata)
            }
            override fun onDRMError(major: Int, minor: Int, shortMessage: String?, longMessage: String?) {
                Log.v(TAG, "DRM Operation error: [$major] [$minor]: [$shortMessage] [$longMessage]")
                emitter.onError(Exception("DRM Operation error: [$major] [$minor]: [$shortMessage] [$longMessage]"))
            }
        })
    }

    /**
     * An RxJava Function object, so it can be passed directly to map; it returns the DTO's token
     * field.
     */
    private object TokenExtractor : Function<MPXTokenDTO, String> {
        override fun apply(mpxTokenDTO: MPXTokenDTO): String {
            return extractToken(mpxTokenDTO)
        }

        fun extractToken(mpxTokenDTO: MPXTokenDTO): String = mpxTokenDTO.token
    }
}
