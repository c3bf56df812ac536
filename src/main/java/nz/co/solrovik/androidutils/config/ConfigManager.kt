/*
 * Wraps Firebase Remote Config for the app. The constructor merges caller defaults with three
 * force-update keys, turns them into values Remote Config accepts and installs them. It also
 * enables developer mode when in test mode. updateConfig fetches and activates new values behind
 * an RxJava Completable, and the getters read whatever values are current. A private version check
 * reads the force-update keys and compares dotted version strings number by number.
 */
package nz.co.solrovik.androidutils.config

import android.util.Log
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import io.reactivex.Completable
import java.util.Date

abstract class ConfigManager(private val testMode: Boolean, defaults: Map<String, Any>) {

    companion object {
        const val TAG = "ConfigManager"
    }

    private val remoteConfig = FirebaseRemoteConfig.getInstance()
    private val gson: Gson = Gson()

    init {
        val defaultParams = mutableMapOf<String, Any>()
        defaultParams.putAll(defaults)
        // These keys are added after the caller's map, so they overwrite any caller entries with
        // the same names.
        defaultParams.putAll(mapOf("force_update_enable" to false,
                "force_update_version" to "",
                "force_update_message" to ""))
        applyDefaults(defaultParams)
        remoteConfig.setConfigSettings(FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(testMode)
                .build())
    }

    fun updateConfig(): Completable = Completable.create { emitter ->
        Log.d(TAG, "Fetch remote config now, test mode: $testMode")
        // With an expiration of 0, test mode asks the server on every call; otherwise values
        // fetched within the last 7200 seconds are reused.
        val cacheExpiration = if (testMode) 0 else 2 * 3600L // 2 hours in seconds, as fetch takes it
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener {
            if (it.isSuccessful) {
                Log.d(TAG, "Fetch completed successfully")
                remoteConfig.activate()
            } else {
                Log.e(TAG, "Failed to fetch remote config", it.exception)
                // A fetch time of -1 is treated here as meaning there is no earlier fetch to fall
                // back on.
                val cachedTimestamp = remoteConfig.info.fetchTimeMillis
                val currentDate = Date().time
                // A cached config is accepted for up to 2 hours, also in test mode
                if (cachedTimestamp == -1L
                        || currentDate > cachedTimestamp + 2 * 3600 * 1000L) {
                    // The Completable errors when there is no cached fetch, or when it is older
                    // than 7,200,000 ms. For example, a fetch 3 hours ago errors, while one 1 hour
                    // ago completes.
                    emitter.onError(RuntimeException("Error while updating remote config", it.exception))
                    // Returning here keeps onComplete from being emitted after onError.
                    return@addOnCompleteListener
                } else {
                    Log.d(TAG, "Cached remote config timestamp is still within accepted period: $cachedTimestamp")
                }
            }
            // Reached after a successful fetch, or after a failed one whose cached values are
            // still recent.
            emitter.onComplete()
        }
    }

    /**
     * Throws NullPointerException if Remote Config returns null for the key.
     */
    fun getConfigString(configName: String) = remoteConfig.getString(configName) ?: throw NullPointerException()

    fun getConfigLong(configName: String) = remoteConfig.getLong(configName)

    fun getConfigBoolean(configName: String) = remoteConfig.getBoolean(configName)

    /**
     * Parses the stored string as JSON into tClass. This matches applyDefaults, which stores
     * non-primitive defaults as JSON.
     */
    fun <T> getConfigObject(configName: String, tClass: Class<T>): T {
        val objectString = remoteConfig.getString(configName)
        return gson.fromJson(objectString, tClass)
    }

    private fun applyDefaults(params: Map<String, Any>) {
        val adapted = params
                .map {
                    var value = it.value
                    val key = it.key
                    // String, Int and Boolean values are passed through unchanged. Any other
                    // value, such as a Long, a list or a data object, is stored as its Gson JSON
                    // string.
                    if (value !is String && value !is Int && value !is Boolean) {
                        value = gson.toJson(value)
                    }
                    key to value
                }
                .toMap()
        Log.d(TAG, "Remote config defaults are set: $adapted")
        remoteConfig.setDefaults(adapted)
    }

    private fun checkVersion(currentVersion: String): VersionCheckResult {
        val forcedVersion = getConfigString("force_update_version")
        // Because of short-circuit evaluation, the version comparison only runs when the
        // force-update flag is on.
        val updateRequired = getConfigBoolean("force_update_enable") && isVersionOutdated(forcedVersion, currentVersion)
        Log.d(TAG, "Is update forced? $updateRequired")
        return VersionCheckResult(updateRequired, getConfigString("force_update_message"))
    }

    /**
     * Returns true when the component counts differ, when any component is not an integer, or when
     * the first differing component is larger in the forced version. For example, "1.2.0" vs
     * "1.10.0" gives false because 2 < 10, and "1.2" vs "1.2.0" gives true because the lengths
     * differ.
     */
    private fun isVersionOutdated(forcedVersion: String, currentVersion: String): Boolean {
        Log.d(TAG, "Comparing version numbers, forced version: $forcedVersion, current version: $currentVersion")
        val forcedVersionComponents = forcedVersion.split(".")
        val currentVersionComponents = currentVersion.split(".")
        if (forcedVersionComponents.size != currentVersionComponents.size) {
            return true
        }
        try {
            for (i in 0 until forcedVersionComponents.size) {
                val forcedComponent = forcedVersionComponents[i].toInt()
                val currentComponent = currentVersionComponents[i].toInt()
                when {
                    forcedComponent < currentComponent -> return false
                    forcedComponent > currentComponent -> return true
                }
            }
            // All components are equal, so the current version meets the forced one.
            return false
        } catch (e: Exception) {
            Log.e(TAG, "Error while comparing version numbers", e)
            // Version strings that cannot be parsed are treated as outdated.
            return true
        }
    }

}
