/*
 * Starts the Virtuoso download client with the stored profile id, the device id, and a backplane
 * URL and key pair read from remote config. Before startup it compares the URL in the client's
 * current backplane settings with the configured one and unregisters when they differ, so that
 * startup registers against the new backplane. Push registration responses go to an observer that
 * ignores them.
 */
package nz.co.solrovik.vod.download2go

import android.content.Context
import android.util.Log
import com.briridor.virtuososdk.client.BackplaneException
import com.briridor.virtuososdk.client.IPushRegistrationObserver
import com.briridor.virtuososdk.client.Virtuoso
import java.net.MalformedURLException
import java.net.URL
import nz.co.solrovik.skyconrad.firebase.RemoteConfigsManager
import nz.co.solrovik.skyconrad.utils.LogUtils

object BackplaneManager {

    private val TAG = BackplaneManager::class.java.simpleName

    fun startVirtuoso(context: Context, virtuoso: Virtuoso) {

        Log.v(TAG, "Starting Virtuoso")

        val profileId = getProfileId(context)
        val deviceId = getDeviceId(context)

        val publicKey = RemoteConfigsManager.getConfigString("briridor_public_key")

        val privateKey = RemoteConfigsManager.getConfigString("briridor_private_key")

        var currentUrlTemp: URL? = null
        var url: URL? = null
        // If the configured string is not a valid URL, the exception is only logged and url stays
        // null, which startup still receives; a null url against a non-null current URL also
        // counts as a change.
        try {
            url = URL(RemoteConfigsManager.getConfigString("briridor_url"))
        } catch (exc: MalformedURLException) {
            LogUtils.logException(exc)
        }

        // With no backplane or no settings there is no current URL, so nothing is unregistered.
        val backplane = virtuoso.backplane
        if (backplane != null) {
            val settings = backplane.settings
            if (settings != null) {
                currentUrlTemp = settings.url
            }
        }

        val currentUrl = currentUrlTemp

        // A changed backplane URL means the existing registration belongs to another backplane
        if (currentUrl != null && currentUrl != url) {
            LogUtils.leaveBreadcrumb("Unregistering user due to change in Backplane settings.")
            Log.v(TAG, "Unregistering user due to change in Backplane settings")
            try {
                virtuoso.backplane.unregister()
            } catch (e: BackplaneException) {
                LogUtils.leaveBreadcrumb("currentBackplaneUrl = $currentUrl")
                LogUtils.logException(e)
            }
        } else {
            Log.v(TAG, "NOOP. User won't be unregistered.")
        }

        virtuoso.startup(url,
            profileId, deviceId, publicKey,
            privateKey, NoOpPushRegistrationObserver)

    }

    // Ignores push registration responses
    private object NoOpPushRegistrationObserver : IPushRegistrationObserver {
        override fun onServiceAvailabilityResponse(serviceId: Int, availabilityCode: Int) {
            //noop
        }
    }

}
