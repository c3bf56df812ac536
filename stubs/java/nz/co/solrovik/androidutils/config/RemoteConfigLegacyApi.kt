// Stand-in for the members of the older Firebase Remote Config API that ConfigManager calls and the
// served firebase-config (21.5.0) no longer has. They are extensions in ConfigManager's own package,
// where Kotlin finds them without an import; each hands on to the served library's current form.
package nz.co.solrovik.androidutils.config

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

internal fun FirebaseRemoteConfig.setConfigSettings(settings: FirebaseRemoteConfigSettings) {
    setConfigSettingsAsync(settings)
}

internal fun FirebaseRemoteConfig.setDefaults(defaults: Map<String, Any>) {
    setDefaultsAsync(defaults)
}

/** Developer mode fetched on every call: no minimum interval between fetches. */
internal fun FirebaseRemoteConfigSettings.Builder.setDeveloperModeEnabled(enabled: Boolean) =
        if (enabled) setMinimumFetchIntervalInSeconds(0) else this
