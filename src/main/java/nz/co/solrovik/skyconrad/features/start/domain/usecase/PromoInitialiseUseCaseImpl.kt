/*
 * Runs app start-up and reports each stage as PromoStates on one Observable. It watches network
 * availability first; with no network it emits a no-internet state and completes. On a first run
 * it chains configuration init, channel fetch, GTM config, MPX feed load and download-flow start,
 * emitting progress states along the way, then reads the configuration; otherwise it reads the
 * configuration straight away. The configuration then picks force upgrade, terms and conditions,
 * or auth state, marks settings initialised and completes. Errors go to the emitter, and disposing
 * the result disposes the inner subscription.
 */
package nz.co.solrovik.skyconrad.features.start.domain.usecase

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.schedulers.Schedulers
import nz.co.solrovik.common.config.ConfigurationRepository
import nz.co.solrovik.common.domain.usecase.IsNetworkAvailableUseCase
import nz.co.solrovik.common.download2go.DownloadSettingsRepository
import nz.co.solrovik.common.epgsettings.EpgSettingsRepository
import nz.co.solrovik.common.setting.SettingsRepository
import nz.co.solrovik.skyconrad.features.start.ui.model.PromoStates
import nz.co.solrovik.skyconrad.managers.MPXFeedManager
import nz.co.solrovik.skyconrad.managers.SkyConfigManager
import nz.co.solrovik.skyconrad.managers.SkyMasterManager
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication
import nz.co.solrovik.skyconrad.utils.LogUtils
import nz.co.solrovik.skyconrad.utils.VODUtils
import nz.co.solrovik.vod.auth.LoginManager
import nz.co.solrovik.vod.playervod.MPXRestModule
import nz.co.solrovik.vod.playervod.VODMPXRestService
import nz.co.solrovik.vod.ui.managers.VODChannelManager
import timber.log.Timber

class PromoInitialiseUseCaseImpl(
    private val epgSettingsRepository: EpgSettingsRepository,
    private val settingsRepository: SettingsRepository,
    private val downloadSettingsRepository: DownloadSettingsRepository,
    private val configurationRepository: ConfigurationRepository,
    private val isNetworkAvailableUseCase: IsNetworkAvailableUseCase
) : PromoInitialiseUseCase {

    override fun initialise(): Observable<PromoStates> {
        // The emitter is shared by every step below, so states are pushed from inside the chain
        // rather than being mapped from its values.
        return Observable.create { emitter ->
            val sub = isNetworkAvailableUseCase.isNetworkAvailable()
                .distinctUntilChanged()
                .subscribeOn(Schedulers.io())
                .flatMap { isNetworkAvailable ->
                    if (!isNetworkAvailable) {
                        // Returning Observable.empty() keeps the config handler in subscribe from
                        // running; because the emitter is already complete, any later network
                        // change it would see is dropped by RxJava.
                        emitter.onNext(getNoInternetPromoState(isUserLoggedIn()))
                        emitter.onComplete()
                        Observable.empty()
                    } else {
                        // The flag is set only after a successful run, so a failed or cancelled
                        // start-up repeats the whole chain next time.
                        if (!settingsRepository.initialised) {
                            configurationRepository.initialise()
                                .toObservable()
                                .subscribeOn(Schedulers.io())
                                .flatMap {
                                    // PROMO_CONFIG is emitted once configuration initialise emits,
                                    // before any channel request.
                                    emitter.onNext(PromoStates.PROMO_CONFIG)
                                    // retry(1) resubscribes once on error, so each request gets at
                                    // most two attempts before the error reaches doOnError.
                                    MPXRestModule.getRetrofit().create(VODMPXRestService::class.java)
                                        .getMPXChannels(VODUtils.channelsURL)
                                        .retry(1)
                                        .toObservable()
                                        .subscribeOn(Schedulers.io())
                                }
                                .flatMap { channelsResult ->
                                    VODChannelManager.getInstance().parseChannelData(channelsResult)
                                    // Channel data is parsed before the GTM config request, so it
                                    // is in place when that config is loaded in the next step.
                                    MPXRestModule.getRetrofit().create(VODMPXRestService::class.java)
                                        .requestSkyConfigFromGTM(
                                            VODUtils.initializeUrl,
                                            VODUtils.getGenericHeaders(SkyEPGApplication.getApplication())
                                        )
                                        .retry(1)
                                        .toObservable()
                                        .subscribeOn(Schedulers.io())
                                }
                                .flatMap { initialized ->
                                    SkyConfigManager.getInstance().loadConfigDataFromGTM(
                                        SkyEPGApplication.getApplication(),
                                        initialized
                                    )
                                    // These run after the GTM config is loaded and before the MPX
                                    // feed request, in this order.
                                    VODChannelManager.getInstance().initializeLiveChannelsWithOrder()
                                    LoginManager.getInstance(SkyEPGApplication.getApplication())
                                        .autoLogin(SkyEPGApplication.getApplication())
                                    MPXRestModule.getRetrofit().create(VODMPXRestService::class.java)
                                        .requestMPXChannel(
                                            VODUtils.mpxFeedUrl,
                                            VODUtils.getGenericHeaders(SkyEPGApplication.getApplication())
                                        )
                                        .retry(1)
                                        .toObservable()
                                        .subscribeOn(Schedulers.io())
                                }
                                .flatMap { mpxFeedsResult ->
                                    MPXFeedManager.getInstance(SkyEPGApplication.getApplication())
                                        .loadMPXData(mpxFeedsResult)
                                    // PROMO_MPX_FEED follows the feed load; PROMO_PROMO_IMAGE is
                                    // added only when the feed set a non-empty portrait promo
                                    // image URL.
                                    emitter.onNext(PromoStates.PROMO_MPX_FEED)

                                    if (!MPXFeedManager.getInstance(SkyEPGApplication.getApplication())
                                            .mPortraitPromoImageUrl
                                            .isNullOrEmpty()
                                    )
                                        emitter.onNext(PromoStates.PROMO_PROMO_IMAGE)

                                    // The emitted value is ignored; it only passes control to the
                                    // next step.
                                    Observable.just("")
                                }.flatMap {
                                    // The channel filter string built from the MPX feed is stored
                                    // before startDownloadFlow is called.
                                    SkyMasterManager.getInstance(SkyEPGApplication.getApplication())
                                        .mChannelIdsFilterString =
                                        MPXFeedManager.getInstance(SkyEPGApplication.getApplication())
                                            .commaSeperatedChannelIds()
                                    Timber.d(
                                        SkyMasterManager.getInstance(SkyEPGApplication.getApplication())
                                            .mChannelIdsFilterString
                                    )

                                    SkyMasterManager.getInstance(SkyEPGApplication.getApplication())
                                        .startDownloadFlow(SkyEPGApplication.getApplication())
                                    MPXFeedManager.getInstance(SkyEPGApplication.getApplication())
                                        .skyGOChannelGroup()

                                    emitter.onNext(PromoStates.PROMO_CHANNELS)

                                    // Both branches end on getConfiguration, so the subscribe
                                    // handler receives a config either way.
                                    configurationRepository.getConfiguration()
                                }
                        } else {
                            configurationRepository.getConfiguration()
                        }
                    }
                }
                .doOnError {
                    emitter.onError(it)
                }
                .subscribe({ config ->
                    val termsAndConditionVersion = settingsRepository.retrieveTermsAndConditionsVersion()

                    // A required upgrade takes precedence: terms and auth are not checked, and
                    // neither PROMO_AUTHED nor download settings init happens.
                    if (config.enableForceUpdate && isForceUpgradeRequired(config.versionToUpdate)) {
                        emitter.onNext(PromoStates.PROMO_FORCE_UPGRADE)
                    } else {
                        // A negative stored version means terms were never accepted; a mismatch
                        // such as stored 3 against config 4 gives PROMO_TERMS_CONDITION_CHANGED; a
                        // match goes on to the auth check.
                        if (termsAndConditionVersion < 0)
                            emitter.onNext(PromoStates.PROMO_TERMS_CONDITION)
                        else if (config.termsConditionsNumber != termsAndConditionVersion)
                            emitter.onNext(PromoStates.PROMO_TERMS_CONDITION_CHANGED)
                        else
                            handleAuthState(emitter)
                    }
                    // Set whichever state was emitted above, then the stream completes.
                    settingsRepository.initialised = true
                    emitter.onComplete()
                }, {
                    // Already forwarded to the emitter by doOnError above.
                })
            // Disposing the returned Observable disposes the inner network subscription and,
            // through it, any request still in flight.
            emitter.setCancellable {
                sub.dispose()
            }
        }
    }

    private fun handleAuthState(emitter: ObservableEmitter<PromoStates>) {
        if (isUserLoggedIn()) {
            // Download settings are initialised only on the logged-in path, after PROMO_AUTHED is
            // emitted.
            emitter.onNext(PromoStates.PROMO_AUTHED)
            initialiseDownloadSettings()
        } else {
            emitter.onNext(PromoStates.PROMO_NO_AUTH)
        }
    }

    private fun initialiseDownloadSettings() {
        downloadSettingsRepository.initialise(false)
    }

    /**
     * Both the session token and the profile ID must be non-empty; either one missing counts as
     * logged out.
     */
    private fun isUserLoggedIn(): Boolean = epgSettingsRepository.getAuthSessionToken().isNullOrEmpty().not()
            && epgSettingsRepository.getAuthProfileId().isNullOrEmpty().not()

    /**
     * Called only when no network is available; login status picks between the two offline states.
     */
    private fun getNoInternetPromoState(isLoggedIn: Boolean): PromoStates =
        if (isLoggedIn) PromoStates.PROMO_AUTHED_NO_INTERNET
        else PromoStates.PROMO_NO_AUTH_NO_INTERNET

    // Compares the app version (without its build suffix) with the required version, part by part;
    // an invalid format or a parsing error requires the upgrade.
    private fun isForceUpgradeRequired(currentVersion: String): Boolean {
        // Note the naming: installedVersionDigits holds the required version, and
        // toUpdateVersionDigits holds the app's. Example: app "2.4.1_57" gives [2,4,1] and
        // required "2.5.0" gives [2,5,0]; 2 equals 2, then 4 is less than 5, so the result is
        // true. With app "2.6.0", 6 is greater than 5 and the loop stops with false.
        return try {
            val BUILD_VERSION = SkyEPGApplication.getApplication().let {
                it.packageManager.getPackageInfo(it.packageName, 0).versionName
            }
            var forceUpdateNeed = false

            // Only the part before the first underscore is compared.
            val parts = BUILD_VERSION.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            val installedVersionDigits = currentVersion.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val toUpdateVersionDigits = parts[0].split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            // A wrong part count sets the flag, and the loop below can only set it or stop, never
            // clear it.
            if (installedVersionDigits.size != 3) {
                LogUtils.logException(Exception("Exception in Force Upgrade: Version from GTM is empty or has invalid format. It should follow D.D.D format"))
                forceUpdateNeed = true
            }
            if (toUpdateVersionDigits.size != 3) {
                LogUtils.logException(Exception("Exception in Force Upgrade: Current app version is empty or has invalid format. It should follow D.D.D format"))
                forceUpdateNeed = true
            }

            if (!installedVersionDigits.isEmpty()) {
                // The loop runs over the required version's parts; if the app version has fewer
                // parts, the index error is caught below and gives true.
                for (i in installedVersionDigits.indices) {

                    // A part that is not a number throws NumberFormatException, which the catch
                    // turns into a required upgrade.
                    val versionNumber = toUpdateVersionDigits[i].trim { it <= ' ' }.toInt()
                    val requiredNumber = installedVersionDigits[i].trim { it <= ' ' }.toInt()
                    if (versionNumber < requiredNumber) {
                        forceUpdateNeed = true
                        break
                    }
                    // A higher app part means the app is newer at this level, so the later parts
                    // are ignored.
                    if (versionNumber > requiredNumber) {
                        break
                    }
                }
            }
            forceUpdateNeed
        } catch (e: Exception) {
            Timber.e(e, "There was an error processing versions. Force upgrade will be required.")
            LogUtils.logException(e)
            // Any exception while reading or parsing versions forces the upgrade.
            true
        }
    }
}
