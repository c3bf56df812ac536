/*
 * Keeps app settings in one injected SharedPreferences file, with each setting's key taken from a
 * string resource through ResourceProvider. Every writer follows the same steps: open an editor,
 * put one value and call apply(). Every reader passes a per-setting fallback that is returned when
 * the key is absent, so reads before any write are valid. The lock and reset timestamps are the
 * current time taken at the moment of saving, not a value from the caller. Only the initialised
 * flag lives outside the preferences file.
 */
package nz.co.solrovik.common.setting

import android.content.SharedPreferences
import java.util.Calendar
import javax.inject.Named
import nz.co.solrovik.common.resource.ResourceProvider
import nz.co.solrovik.skyconrad.R

/**
 * Keys are resolved from resources on every call, so a changed resource string points the same
 * setting at a new key and earlier saved values stop being found.
 */
class SettingsRepositoryImpl constructor(
    @Named("settings_shared_pref") private val preferences: SharedPreferences,
    private val resourceProvider: ResourceProvider
) : SettingsRepository {

    override fun savedTintColorExisted(): Boolean {
        // Checks only that the key is present, whatever value it holds.
        return preferences.contains(resolveString(R.string.shared_pref_tint_color))
    }

    override fun saveTintColor(color: Int) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a load right after a save sees the new value, but the disk write is not finished when
        // this returns.
        val edit = preferences.edit()
        with(edit) {
            putInt(resolveString(R.string.shared_pref_tint_color), color)
            apply()
        }
    }

    override fun loadTintColor(): Int {
        // Falls back to 4 when no colour is stored; because a stored 4 reads the same, callers use
        // savedTintColorExisted to tell the two apart.
        return preferences.getInt(resolveString(R.string.shared_pref_tint_color), 4)
    }

    override fun saveMobileConsumptionTimeSeconds(mobileConsumption: Int) {
        val edit = preferences.edit()
        with(edit) {
            putInt(
                resolveString(R.string.shared_pref_mobile_data_consumption_key),
                mobileConsumption
            )
            apply()
        }
    }

    override fun loadMobileConsumptionTimeSeconds(): Int {
        // Returns DEFAULT_INT_COMMON (-1) when nothing was saved, so on a fresh install this
        // yields -1 rather than 0, unless -1 itself was stored.
        return preferences.getInt(
            resolveString(R.string.shared_pref_mobile_data_consumption_key),
            DEFAULT_INT_COMMON
        )
    }

    override fun saveMobileConsumptionResetDate() {
        val edit = preferences.edit()
        with(edit) {
            // Epoch milliseconds at the moment of the call, stored as a Long under the reset-date
            // key.
            val dateInMilliseconds = Calendar.getInstance().timeInMillis
            putLong(
                resolveString(R.string.shared_pref_mobile_data_consumption_res_date_key),
                dateInMilliseconds
            )
            apply()
        }
    }

    override fun saveWifiConsumptionTimeSeconds(wifiConsumption: Int) {
        val edit = preferences.edit()
        with(edit) {
            putInt(
                resolveString(R.string.shared_pref_wifi_data_consumption_key),
                wifiConsumption
            )
            apply()
        }
    }

    override fun loadWifiConsumptionTimeSeconds(): Int {
        return preferences.getInt(
            resolveString(R.string.shared_pref_wifi_data_consumption_key),
            DEFAULT_INT_COMMON
        )
    }

    override fun saveWifiConsumptionResetDate() {
        val edit = preferences.edit()
        with(edit) {
            // Same timestamp rule as the mobile reset date, kept under its own key.
            val dateInMilliseconds = Calendar.getInstance().timeInMillis
            putLong(
                resolveString(R.string.shared_pref_wifi_data_consumption_res_date_key),
                dateInMilliseconds
            )
            apply()
        }
    }

    override fun saveLastChannelWatchedId(channelId: String) {
        val edit = preferences.edit()
        with(edit) {
            putString(resolveString(R.string.shared_pref_last_channel_watched_id), channelId)
            apply()
        }
    }

    override fun loadLastChannelWatchedId(): String? {
        // A null fallback matches the nullable return, so a missing key comes back as null.
        return preferences.getString(
            resolveString(R.string.shared_pref_last_channel_watched_id),
            null
        )
    }

    override fun storeTermsAndConditionsVersion(version: Int) {
        val edit = preferences.edit()
        with(edit) {
            putInt(resolveString(R.string.shared_pref_TandC_version_storage), version)
            apply()
        }
    }

    override fun retrieveTermsAndConditionsVersion(): Int =
        preferences.getInt(resolveString(R.string.shared_pref_TandC_version_storage), DEFAULT_INT_COMMON)

    override fun loadFirstTimeoutDelay(): Int {
        // Uses a literal 0 fallback, unlike the -1 used for consumption and terms versions, so an
        // unset delay reads as 0.
        return preferences.getInt(
            resolveString(R.string.shared_pref_first_timeout_delay_key),
            0
        )
    }

    override fun storeFirstTimeoutDelay(delay: Int) {
        val edit = preferences.edit()
        with(edit) {
            putInt(resolveString(R.string.shared_pref_first_timeout_delay_key), delay)
            apply()
        }
    }

    override fun loadFirstTimeoutMessage(): String {
        // getString returns a platform String?, so the elvis keeps the declared non-null type even
        // if null was stored under this key.
        return preferences.getString(
            resolveString(R.string.shared_pref_first_timeout_message_key),
            DEFAULT_STRING
        ) ?: DEFAULT_STRING
    }

    override fun storeFirstTimeoutMessage(message: String) {
        val edit = preferences.edit()
        with(edit) {
            putString(
                resolveString(R.string.shared_pref_first_timeout_message_key),
                message
            )
            apply()
        }
    }

    override fun loadSecondTimeoutDelay(): Int {
        // Same 0 fallback as the first delay.
        return preferences.getInt(
            resolveString(R.string.shared_pref_second_timeout_delay_key),
            0
        )
    }

    override fun storeSecondTimeoutDelay(delay: Int) {
        val edit = preferences.edit()
        with(edit) {
            putInt(resolveString(R.string.shared_pref_second_timeout_delay_key), delay)
            apply()
        }
    }

    override fun loadSecondTimeoutMessage(): String {
        return preferences.getString(
            resolveString(R.string.shared_pref_second_timeout_message_key),
            DEFAULT_STRING
        ) ?: DEFAULT_STRING
    }

    override fun storeSecondTimeoutMessage(message: String) {
        val edit = preferences.edit()
        with(edit) {
            putString(
                resolveString(R.string.shared_pref_second_timeout_message_key),
                message
            )
            apply()
        }
    }

    override fun loadThirdTimeoutDelay(): Int {
        // Same 0 fallback as the other two delays.
        return preferences.getInt(
            resolveString(R.string.shared_pref_third_timeout_delay_key),
            0
        )
    }

    override fun storeThirdTimeoutDelay(delay: Int) {
        val edit = preferences.edit()
        with(edit) {
            putInt(resolveString(R.string.shared_pref_third_timeout_delay_key), delay)
            apply()
        }
    }

    override fun loadThirdTimeoutMessage(): String {
        return preferences.getString(
            resolveString(R.string.shared_pref_third_timeout_message_key),
            DEFAULT_STRING
        ) ?: DEFAULT_STRING
    }

    override fun storeThirdTimeoutMessage(message: String) {
        val edit = preferences.edit()
        with(edit) {
            putString(
                resolveString(R.string.shared_pref_third_timeout_message_key),
                message
            )
            apply()
        }
    }

    override fun saveParentalControlsIncorrectPinAccountLockedDate() {
        val edit = preferences.edit()
        with(edit) {
            // Records the current time rather than a caller-supplied date, so each call moves the
            // lock date to now.
            val dateInMilliseconds = Calendar.getInstance().timeInMillis
            putLong(
                resolveString(R.string.shared_pref_parental_controls_pin_locked_date),
                dateInMilliseconds
            )
            apply()
        }
    }

    override fun loadParentalControlsIncorrectPinAccountLockedDate(): Calendar {
        // A fresh Calendar is built and then overwritten with the stored millis; with no stored
        // value it is set to DEFAULT_LONG (0), i.e. 1 January 1970 00:00 UTC, a date far in the
        // past. Each call returns a new instance, so a caller may change it freely.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis =
            preferences.getLong(
                resolveString(R.string.shared_pref_parental_controls_pin_locked_date),
                DEFAULT_LONG
            )
        return calendar
    }

    override fun loadIsLowQualityStream(): Boolean {
        // Reads false until a value is stored, so low-quality streaming is off by default.
        return preferences.getBoolean(
            resolveString(R.string.shared_pref_stream_quality_setting_key),
            false
        )
    }

    override fun storeIsLowQualityStream(isLowQuality: Boolean) {
        val edit = preferences.edit()
        with(edit) {
            putBoolean(resolveString(R.string.shared_pref_stream_quality_setting_key), isLowQuality)
            apply()
        }
    }

    override fun loadIsPushNotificationsEnabled(): Boolean {
        // Falls back to true, so notifications count as enabled until a false is stored.
        return preferences.getBoolean(
            resolveString(R.string.push_notifications_enabled_key),
            true
        )
    }

    override fun storeIsPushNotificationsEnabled(isPushEnabled: Boolean) {
        val edit = preferences.edit()
        with(edit) {
            putBoolean(resolveString(R.string.push_notifications_enabled_key), isPushEnabled)
            apply()
        }
    }

    /**
     * The getter falls back to DEFAULT_LONG (0) when nothing is stored; the setter writes through
     * apply() like the method-based writers.
     */
    override var lastDownloadTime: Long
        get() = preferences.getLong(resolveString(R.string.last_download_time_key),
            DEFAULT_LONG
        )
        set(lastDownTime) {
            val edit = preferences.edit()
            with(edit) {
                putLong(resolveString(R.string.last_download_time_key), lastDownTime)
                apply()
            }
        }

    /**
     * Reading uses the same non-null elvis guard as the timeout messages; writing goes through
     * apply().
     */
    override var latestAppVersion: String
        get() = preferences.getString(
            resolveString(R.string.latest_version_key),
            DEFAULT_STRING
        ) ?: DEFAULT_STRING
        set(latestVersion) {
            val edit = preferences.edit()
            with(edit) {
                putString(resolveString(R.string.latest_version_key), latestVersion)
                apply()
            }
        }

    override fun setDownloadOnMobileDataConfirm(completed: Boolean) {
        val edit = preferences.edit()
        with(edit) {
            putBoolean(resolveString(R.string.shared_pref_mobile_data_download_confirm), completed)
            apply()
        }
    }

    override fun getDownloadOnMobileDataConfirm(): Boolean {
        // Reads false until a value is stored.
        return preferences.getBoolean(
            resolveString(R.string.shared_pref_mobile_data_download_confirm),
            false
        )
    }

    // held in memory only, not persisted
    override var initialised: Boolean = false

    /**
     * Called on every read and write; no key is cached in this class.
     */
    private fun resolveString(resourceId: Int) = resourceProvider.getString(resourceId)

    /**
     * Fallback values for missing keys: DEFAULT_LONG for timestamps, DEFAULT_STRING for text, and
     * DEFAULT_INT_COMMON (-1) for consumption and terms versions.
     */
    companion object {
        const val DEFAULT_LONG = 0L
        const val DEFAULT_STRING = ""
        const val DEFAULT_INT_COMMON = -1
        const val DEFAULT_INT_TIME = 0
    }

}
