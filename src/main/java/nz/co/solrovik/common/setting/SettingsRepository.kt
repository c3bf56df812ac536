/*
 * Declares the settings store as paired save/load (or store/retrieve) methods per setting, plus
 * three read/write properties, so callers never touch the persistence behind it. The timeout
 * settings come in three parallel delay/message pairs. Every load returns a non-null value except
 * the last channel id, so implementations must supply a fallback for settings that were never
 * saved.
 */
package nz.co.solrovik.common.setting

import java.util.Calendar

interface SettingsRepository {

    //tint color
    fun savedTintColorExisted(): Boolean
    fun saveTintColor(color: Int)
    fun loadTintColor(): Int

    //streaming quality settings
    fun loadIsLowQualityStream(): Boolean
    fun storeIsLowQualityStream(isLowQuality: Boolean)

    //last channel watched
    fun saveLastChannelWatchedId(channelId: String)
    /**
     * Nullable so a caller can tell that no channel has been recorded yet.
     */
    fun loadLastChannelWatchedId(): String?

    //terms and conditions
    fun storeTermsAndConditionsVersion(version: Int)
    fun retrieveTermsAndConditionsVersion(): Int

    //timeout
    fun loadFirstTimeoutDelay(): Int
    fun storeFirstTimeoutDelay(delay: Int)
    fun loadFirstTimeoutMessage(): String
    fun storeFirstTimeoutMessage(message: String)
    fun loadSecondTimeoutDelay(): Int
    fun storeSecondTimeoutDelay(delay: Int)
    fun loadSecondTimeoutMessage(): String
    fun storeSecondTimeoutMessage(message: String)
    fun loadThirdTimeoutDelay(): Int
    fun storeThirdTimeoutDelay(delay: Int)
    fun loadThirdTimeoutMessage(): String
    fun storeThirdTimeoutMessage(message: String)

    //parental controls
    fun saveParentalControlsIncorrectPinAccountLockedDate()
    fun loadParentalControlsIncorrectPinAccountLockedDate(): Calendar

    //push notifications
    fun loadIsPushNotificationsEnabled(): Boolean
    fun storeIsPushNotificationsEnabled(isPushEnabled: Boolean)

    //last download time
    var lastDownloadTime: Long

    //latest version
    var latestAppVersion: String

    //download confirm on mobile
    fun setDownloadOnMobileDataConfirm(completed: Boolean)
    fun getDownloadOnMobileDataConfirm(): Boolean

    //initialised flag
    var initialised: Boolean

    //data consumption
    fun saveMobileConsumptionTimeSeconds(mobileConsumption: Int)
    fun loadMobileConsumptionTimeSeconds(): Int
    fun saveMobileConsumptionResetDate()
    fun saveWifiConsumptionTimeSeconds(wifiConsumption: Int)
    fun loadWifiConsumptionTimeSeconds(): Int
    fun saveWifiConsumptionResetDate()

}
