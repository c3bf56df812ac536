package nz.co.solrovik.skyconrad.firebase

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.reactivex.Single
import nz.co.solrovik.skyconrad.R

/**
 * Values the app takes from Firebase Remote Config. Until a fetch has been activated, the
 * getters answer the defaults the app ships (res/xml/remote_config_defaults). FirebaseApp must be
 * initialised first.
 */
object RemoteConfigsManager {

    /**
     * Sets the shipped defaults, then fetches the remote values and activates them. Emits this
     * manager once they are active, or the fetch error; the defaults stay in force either way.
     */
    fun syncRemoteConfigs(): Single<RemoteConfigsManager> = Single.create { emitter ->
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
            .continueWithTask { remoteConfig.fetchAndActivate() }
            .addOnSuccessListener { emitter.onSuccess(this) }
            .addOnFailureListener { emitter.tryOnError(it) }
    }

    fun getConfigInt(key: String): Int = FirebaseRemoteConfig.getInstance().getLong(key).toInt()

    fun getConfigString(key: String): String = FirebaseRemoteConfig.getInstance().getString(key)
}
