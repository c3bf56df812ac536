/*
 * Loads a Tag Manager container, writes its URLs into VODUtils static fields, parses the rest into
 * a Configuration and publishes the result. initialise returns a lazy Single: on subscription it
 * picks a container by the PRELIVE flag, asks TagManager for a fresh copy with the bundled raw
 * resource as default, and registers a callback with a two-second limit. The callback stores the
 * holder in ContainerHolderSingleton, parses the container, hands the Configuration to
 * LegacyConfigRepository, then to configSubject, and only then completes the Single.
 * getConfiguration exposes configSubject, which stays empty until a parse succeeds and afterwards
 * replays the latest value.
 */
package nz.co.solrovik.common.config

import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.tagmanager.Container
import com.google.android.gms.tagmanager.ContainerHolder
import com.google.android.gms.tagmanager.TagManager
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import nz.co.solrovik.common.config.model.Configuration
import nz.co.solrovik.skyconrad.R
import nz.co.solrovik.skyconrad.gtm.ContainerHolderSingleton
import nz.co.solrovik.skyconrad.network.APIConstants
import nz.co.solrovik.skyconrad.utils.Utils
import nz.co.solrovik.skyconrad.utils.VODUtils
import timber.log.Timber

/**
 * tagManager is the source of the container, and legacyConfigRepository gets each parsed
 * Configuration before subscribers of getConfiguration do.
 */
class ConfigurationRepositoryImpl(
    private val tagManager: TagManager,
    private val legacyConfigRepository: LegacyConfigRepository
) : ConfigurationRepository {

    /**
     * Pairs a Tag Manager container id with the raw resource id that loadContainerPreferFresh is
     * given as the default container for that id.
     */
    data class ConfigContainer(val containerId: String, val containerRawId: Int)

    /**
     * Starts empty and keeps only the latest Configuration; it is written only from the result
     * callback, so a failed or pending initialise leaves subscribers with the previous value or
     * none.
     */
    private val configSubject: BehaviorSubject<Configuration> = BehaviorSubject.create()

    /**
     * Nothing is loaded until the Single is subscribed, and each new subscription loads the
     * container again and pushes another Configuration through the legacy repository and the
     * subject.
     */
    override fun initialise(): Single<Configuration> {
        return Single.create { emitter ->
            try {
                // Chosen before the load so that a PRELIVE build and a live build each read their
                // own container id together with its bundled default.
                val container = selectConfigContainer()
                val result = tagManager.loadContainerPreferFresh(container.containerId, container.containerRawId)
                // The 2 and TimeUnit.SECONDS arguments are the wait limit passed to
                // setResultCallback for this pending result.
                result.setResultCallback(
                    object : ResultCallback<ContainerHolder> {
                        override fun onResult(result: ContainerHolder) {
                            handleContainerHolder(result)
                        }

                        private fun handleContainerHolder(containerHolder: ContainerHolder) {

                            // Stored before the status check and before parsing, so the singleton
                            // holds this holder even when loading failed or parsing later throws.
                            ContainerHolderSingleton.setContainerHolder(containerHolder)
                            val container = containerHolder.container
                            val status = containerHolder.status
                            // A failed status is only logged; parsing still goes ahead with
                            // whatever container the holder carries, so a failed load does not by
                            // itself fail the Single.
                            if (!status.isSuccess) {
                                Timber.d("failure loading container")
                            } else {
                                Timber.d("Successfully loaded container")
                            }

                            // This runs in the callback, outside the try below, so a parse
                            // exception thrown here is passed to emitter.onError directly.
                            val configuration = try {
                                buildConfiguration(container)
                            } catch (e: Exception) {
                                emitter.onError(e)
                                // Leaves handleContainerHolder early, skipping the legacy
                                // repository, configSubject and onSuccess, though any VODUtils
                                // fields set before the failing read keep their new values.
                                return
                            }
                            // Runs before configSubject.onNext, so code reading the legacy static
                            // fields already sees the new values when subscribers of
                            // getConfiguration are notified.
                            legacyConfigRepository.setConfig(
                                configuration
                            )

                            configSubject.onNext(configuration)

                            // Comes after the subject emits, so an observer already subscribed to
                            // getConfiguration gets this value no later than the Single's own
                            // observer.
                            emitter.onSuccess(configuration)
                        }
                    }, 2, TimeUnit.SECONDS
                )
            } catch (e: Exception) {
                // Reached only for exceptions thrown synchronously while choosing the container,
                // starting the load or registering the callback.
                emitter.onError(e)
            }
        }
    }

    /**
     * Returns the subject itself typed as Observable; a new subscriber gets the latest
     * configuration at once if there is one, and nothing in this class completes or errors it, so
     * a failed initialise is not seen here.
     */
    override fun getConfiguration(): Observable<Configuration> {
        return configSubject
    }

    /**
     * Reads every value by key from the container; the first block writes URLs directly into
     * VODUtils static fields as a side effect, and the rest fills a Configuration.Builder. Any
     * read that throws aborts the whole build, which initialise turns into onError.
     */
    private fun buildConfiguration(container: Container): Configuration {
        VODUtils.channelsURL = container.getString(VOD_MPXFEED_ENDPOINT_URL)
        VODUtils.imageryBaseURL = container.getString(IMAGERY_BASE_ENDPOINT_URL)
        VODUtils.webRegistrationURL = container.getString(WEB_REGISTRATION_ENDPOINT_URL)
        VODUtils.registrationURL = container.getString(REGISTER_ACCOUNT_ENDPOINT_URL)
        VODUtils.linkUserAccountURL = container.getString(LINK_USER_ACCOUNT_URL)
        VODUtils.loginURL = container.getString(LOGIN_ENDPOINT_URL)
        VODUtils.userDataURL = container.getString(USER_DATA_URL)
        VODUtils.onLineSubsURL = container.getString(ONLINE_SUBS_URL)
        VODUtils.renewTokenURL = container.getString(RENEW_TOKEN_URL)
        VODUtils.getDevicesURL = container.getString(GET_DEVICES_URL)
        VODUtils.renameDeviceURL = container.getString(RENAME_DEVICES_URL)
        VODUtils.removeDevicesURL = container.getString(REMOVE_DEVICES_URL)
        VODUtils.MPXTokenUrl = container.getString(MPX_TOKEN_FOR_CONCURRENCY_URL)
        VODUtils.homeFeedURL = container.getString(HOME_FEED_URL)
        VODUtils.allContentURL = container.getString(CATCHUP_ENDPOINT_URL)
        VODUtils.epgEventsURL = container.getString(NEWEPG_EVENTS_ENDPOINT_URL)
        VODUtils.epgSearchUrl = container.getString(EPG_EVENTSENDPOINT_URL)
        VODUtils.getVODStreamingURL = container.getString(GET_VOD_STREAMING_URL)
        // toInt throws NumberFormatException unless the value is a base-10 integer, so "15" gives
        // 15 but "15m" fails initialise after the URL fields above have already been set.
        VODUtils.updateInterval = container.getString(VOD_DB_SYNC_INTERVAL_MINS).toInt()
        VODUtils.forgotPasswordUrl = container.getString(FORGOT_PASSWORD_ENDPOINT_URL)
        VODUtils.initializeUrl = container.getString(INITIALIZATION_ENDPOINT_URL)
        VODUtils.mpxFeedUrl = container.getString(MPXFEED_ENDPOINT_URL)
        VODUtils.remoteRecordURL = container.getString(REMOTE_RECORD_ENDPOINT_URL)
        VODUtils.occurrencesURL = container.getString(OCCURRENCES_ENDPOINT_URL)
        VODUtils.bookmark = container.getString(MPX_BOOKMARK_ENDPOINT_URL)


        val enableForceUpdate = container.getBoolean(ENABLE_FORCE_UPDATE)
        val versionToUpdate = container.getString(FORCE_UPDATE_VERSION)
        val forceUpdateMessage = container.getString(FORCE_UPDATE_MESSAGE)
        // Integer.parseInt reads like this one have no fallback: a blank or non-numeric value
        // throws and fails initialise.
        val firstTimeout : Int = Integer.parseInt(container.getString(FIRST_TIMEOUT_LENGTH))
        val firstTimeoutMessage  = container.getString(FIRST_TIMEOUT_MESSAGE)
        val secondTimeout : Int = Integer.parseInt(container.getString(SECOND_TIMEOUT_LENGTH))
        val secondTimeoutMessage  = container.getString(SECOND_TIMEOUT_MESSAGE)
        val thirdTimeout : Int = Integer.parseInt(container.getString(THIRD_TIMEOUT_LENGTH))
        val thirdTimeoutMessage  = container.getString(THIRD_TIMEOUT_MESSAGE)
        val defaultChannelId  = container.getString(DEFAULT_CHANNEL_ID)
        val watershedRestrictionDefault  = container.getString(WATEHERSHED_RESTRICTION_DEFAULT)
        val watershedStart : Int = Integer.parseInt(container.getString(WATERSHED_START))
        val watershedStop : Int = Integer.parseInt(container.getString(WATERSHED_STOP))
        val wifiSessionTimeout : Int = Integer.parseInt(container.getString(WIFI_SESSION_TIMEOUT))
        val threeGTimeout : Int = Integer.parseInt(container.getString(THREE_G_TIMEOUT))
        val enablePromoImage  = container.getBoolean(ENABLE_PROMO_IMAGE)
        val promoImageDuration : Int = Integer.parseInt(container.getString(PROMO_IMAGE_DURATION))
        val enableStartUpMessage  = container.getBoolean(ENABLE_STARTUP_MESSAGE)
        val startUpMessage  = container.getString(STARTUP_MESSAGE)
        val defaultAppColour  = container.getString(DEFAULT_APP_COLOUR)
        val rightNowUrlFaq  = container.getString(RIGHTNOW_URL_FAQ)
        val rightNowUrlFeedback = container.getString(RIGHTNOW_URL_FEEDBACK)
        val registerDeviceLimit : Int = Integer.parseInt(container.getString(REGISTER_DEVICE_LIMIT))
        // These reads go through Utils.parseInt with a second argument rather than
        // Integer.parseInt; the arguments are 0 for both thresholds, 50 for max items, and 1 and
        // 15 for the end-board percentage and threshold.
        val watchlistHomeThresholdPhone = Utils.parseInt(container.getString(WATCHLIST_HOME_THRESHOLD_PHONE), 0)
        val watchlistHomeThresholdTablet = Utils.parseInt(container.getString(WATCHLIST_HOME_THRESHOLD_TABLET), 0)
        val maxWatchlistItems : Int = Utils.parseInt(container.getString(MAX_WATCHLIST_ITEMS), 50)
        val watchlistApiEndpoint = container.getString(WATCHLIST_API_ENDPOINT)
        val termsAndConditionsNum : Int = Integer.parseInt(container.getString(TC_NUMBER))
        val termsConditionsLink = container.getString(TC_LINK)
        val autoPlayEndBoardPercentage : Int = Utils.parseInt(container.getString(AUTO_PLAY_END_BOARD_PERCENTAGE), 1)
        val autoPlayEndBoardThreshold : Int = Utils.parseInt(container.getString(AUTO_PLAY_END_BOARD_THRESHOLD), 15)

        // Builds the result from the locals above only; the VODUtils values set earlier are not
        // passed in, so they are reachable only through VODUtils.
        return Configuration.Builder().enablePromoImage(enablePromoImage)
            .enableStartupMessage(enableStartUpMessage)
            .enableForceUpdate(enableForceUpdate)
            .versionToUpdate(versionToUpdate)
            .forceUpdateMessage(forceUpdateMessage)
            .firstTimeout(firstTimeout)
            .firstTimeoutMessage(firstTimeoutMessage)
            .secondTimeout(secondTimeout)
            .secondTimeoutMessage(secondTimeoutMessage)
            .thirdTimeout(thirdTimeout)
            .thirdTimeoutMessage(thirdTimeoutMessage)
            .defaultChannelID(defaultChannelId)
            .watershedStart(watershedStart)
            .watershedStop(watershedStop)
            .watershedRestrictionDefault(watershedRestrictionDefault)
            .wifiSessionTimeout(wifiSessionTimeout)
            .threeGTimeout(threeGTimeout)
            .promoImageDuration(promoImageDuration)
            .startUpMessage(startUpMessage)
            .defaultAppColour(defaultAppColour)
            .rightNowUrlFAQ(rightNowUrlFaq)
            .rightnowUrlFeedback(rightNowUrlFeedback)
            .registerDeviceLimit(registerDeviceLimit)
            .watchlistHomeThresholdPhone(watchlistHomeThresholdPhone)
            .watchlistHomeThresholdTablet(watchlistHomeThresholdTablet)
            .maxWatchlistItems(maxWatchlistItems)
            .watchlistApiEndpoint(watchlistApiEndpoint)
            .termsAndConditionsNum(termsAndConditionsNum)
            .termsAndConditionsLink(termsConditionsLink)
            .autoPlayEndBoardPercentage(autoPlayEndBoardPercentage)
            .autoPlayEndBoardThreshold(autoPlayEndBoardThreshold)
            .build()
    }

    /**
     * APIConstants.PRELIVE is read on each call, and each branch keeps a container id together
     * with its own bundled raw resource.
     */
    private fun selectConfigContainer(): ConfigContainer {
        return if (APIConstants.PRELIVE) {
            ConfigContainer("<PRELIVE_GTM_CONTAINER_ID>", R.raw.gtm_whtpdpk)
        } else {
            ConfigContainer("<LIVE_GTM_CONTAINER_ID>", R.raw.gtm_wbg8rsh)
        }

    }

    /**
     * Key names as stored in the Tag Manager container; each must match a container key exactly,
     * including case and spellings such as 3g_Timeout.
     */
    companion object {
        // Tag Manager container keys
        private const val VOD_MPXFEED_ENDPOINT_URL = "VOD_MPXFEED_EndPoint_URL"
        private const val IMAGERY_BASE_ENDPOINT_URL = "Imagery_Base_EndPoint_URL"
        private const val WEB_REGISTRATION_ENDPOINT_URL = "Web_Registration_EndPoint_URL"
        private const val REGISTER_ACCOUNT_ENDPOINT_URL = "RegisterNewAccount_EndPoint_URL"
        private const val LINK_USER_ACCOUNT_URL = "ConnectDecoder_EndPoint_URL"
        private const val LOGIN_ENDPOINT_URL = "Authentication_EndPoint_URL"
        private const val USER_DATA_URL = "UserData_EndPoint_URL"
        private const val ONLINE_SUBS_URL = "OnlineSubs_EndPoint_URL"
        private const val RENEW_TOKEN_URL = "Renew_Token_EndPoint_URL"
        private const val GET_DEVICES_URL = "Devices_EndPoint_URL"
        private const val RENAME_DEVICES_URL = "Devices_EndPoint_URL"
        private const val REMOVE_DEVICES_URL = "Devices_EndPoint_URL"
        private const val MPX_TOKEN_FOR_CONCURRENCY_URL = "MPXTokenForConcurrency_EndPoint_URL"
        private const val HOME_FEED_URL = "Home_Feed_EndPoint_URL"
        private const val CATCHUP_ENDPOINT_URL = "VOD_CatchUp_EndPoint_URL"
        private const val NEWEPG_EVENTS_ENDPOINT_URL = "NEW_EPGEVENTS_EndPoint_URL"
        private const val EPG_EVENTSENDPOINT_URL = "EPGEVENTS_EndPoint_URL"
        private const val GET_VOD_STREAMING_URL = "GET_VOD_STREAMING_URL"
        private const val VOD_DB_SYNC_INTERVAL_MINS = "VOD_DB_Sync_Interval_Mins"
        private const val FORGOT_PASSWORD_ENDPOINT_URL = "ForgotPassword_EndPoint_URL"
        private const val INITIALIZATION_ENDPOINT_URL = "Initialization_EndPoint_URL"
        private const val MPXFEED_ENDPOINT_URL = "MPXFeed_EndPoint_URL"
        private const val REMOTE_RECORD_ENDPOINT_URL = "RemoteRecord_EndPoint_URL"
        private const val OCCURRENCES_ENDPOINT_URL = "Occurrences_Endpoint_URL"
        private const val MPX_BOOKMARK_ENDPOINT_URL = "MPX_Bookmark_EndPoint_URL"
        private const val ENABLE_FORCE_UPDATE = "ENABLE_FORCE_UPDATE"
        private const val FORCE_UPDATE_VERSION = "FORCE_UPDATE_VERSION"
        private const val FORCE_UPDATE_MESSAGE = "FORCE_UPDATE_MESSAGE"
        private const val FIRST_TIMEOUT_LENGTH = "First_Timeout_Length"
        private const val FIRST_TIMEOUT_MESSAGE = "First_Timeout_Message"
        private const val SECOND_TIMEOUT_LENGTH = "Second_Timeout_Length"
        private const val SECOND_TIMEOUT_MESSAGE = "Second_Timeout_Message"
        private const val THIRD_TIMEOUT_LENGTH = "Third_Timeout_Length"
        private const val THIRD_TIMEOUT_MESSAGE = "Third_Timeout_Message"
        private const val DEFAULT_CHANNEL_ID = "Default_Channel_ID"
        private const val WATEHERSHED_RESTRICTION_DEFAULT = "Watershed_Restriction_Default"
        private const val WATERSHED_START = "Watershed_Start"
        private const val WATERSHED_STOP = "Watershed_Stop"
        private const val WIFI_SESSION_TIMEOUT = "Wifi_Session_Timeout"
        private const val THREE_G_TIMEOUT = "3g_Timeout"
        private const val ENABLE_PROMO_IMAGE = "Enable_Promo_Image"
        private const val PROMO_IMAGE_DURATION = "Promo_Image_Duration"
        private const val ENABLE_STARTUP_MESSAGE = "Enable_StartUp_Message"
        private const val STARTUP_MESSAGE = "StartUp_Message"
        private const val DEFAULT_APP_COLOUR = "Default_App_Colour"
        private const val RIGHTNOW_URL_FAQ = "Rightnow_Url_FAQ"
        private const val RIGHTNOW_URL_FEEDBACK = "Rightnow_Url_Feedback"
        private const val REGISTER_DEVICE_LIMIT = "Device_Reg_Limit"
        private const val WATCHLIST_HOME_THRESHOLD_PHONE = "Watchlist_Home_Threshold_Phone"
        private const val WATCHLIST_HOME_THRESHOLD_TABLET = "Watchlist_Home_Threshold_Tablet"
        private const val MAX_WATCHLIST_ITEMS = "Max_Watchlist_Items"
        private const val WATCHLIST_API_ENDPOINT = "Watchlist_Api_Endpoint"
        private const val TC_NUMBER = "Terms_Conditions_Number"
        private const val TC_LINK = "LinkToTC"
        private const val AUTO_PLAY_END_BOARD_PERCENTAGE = "Auto_Play_End_Board_Percentage"
        private const val AUTO_PLAY_END_BOARD_THRESHOLD = "Auto_Play_End_Board_Threshold"
    }

}
