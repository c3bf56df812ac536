/*
 * Renews the stored session token by sending the device id, IP address and current token through
 * the login service, then saving the returned token to shared preferences. If the call fails but
 * the stored token has changed meanwhile, the newer stored token is returned as a success instead
 * of the error.
 */
package nz.co.solrovik.vod.auth

import android.content.Context
import io.reactivex.Single
import io.reactivex.SingleSource
import nz.co.solrovik.skyconrad.utils.Utils
import nz.co.solrovik.skyconrad.utils.VODUtils
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData
import nz.co.solrovik.vod.download2go.getDeviceId

/**
 * One extra attempt after the first failure, so at most two requests are sent.
 */
const val retryCount: Long = 1

fun renewToken(context: Context): Single<RenewTokenResponseDTO> {
    // Captures the token at request time so the error handler can tell whether it was replaced.
    val requestBody = RenewSkyTokenRequestDTO(
            deviceID = getDeviceId(context),
            deviceIP = Utils.getIPAddress(true),
            sessionToken = SkySharedPrefData.getAuthSessionToken(context)
    )
    return LoginRestModule.getRetrofit().create(LoginRestService::class.java).renewSkyAuthToken(VODUtils.renewTokenURL, requestBody, SkySharedPrefData.getAuthSessionToken(context))
            .retry(retryCount)
            .doOnSuccess { SkySharedPrefData.setAuthSessionToken(context, it.sessiontoken) }
            .onErrorResumeNext {
                // The stored token changed while this request was running, so use the newer one
                if (requestBody.sessionToken != SkySharedPrefData.getAuthSessionToken(context)) {
                    val responseDTO = RenewTokenResponseDTO()
                    responseDTO.sessiontoken = SkySharedPrefData.getAuthSessionToken(context)
                    Single.just(responseDTO)
                } else
                    Single.error(it)
            }
}
