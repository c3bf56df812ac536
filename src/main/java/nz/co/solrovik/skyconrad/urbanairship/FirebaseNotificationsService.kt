/*
 * Routes each incoming Firebase message to one of two consumers. A message whose intent extras
 * carry the Urban Airship alert key goes to the Airship base service. Any other message goes to
 * the Virtuoso PushMessageHandler when its data map has entries, and is only logged otherwise.
 */
package nz.co.solrovik.skyconrad.urbanairship

import android.util.Log
import com.google.firebase.messaging.RemoteMessage
import com.briridor.virtuososdk.client.subscriptions.PushMessageHandler
import com.urbanairship.push.fcm.AirshipFirebaseMessagingService

/**
 * Override the AirshipFirebaseMessagingService to handle messages from other sources (like Virtuoso) as well.
 */
class FirebaseNotificationsService : AirshipFirebaseMessagingService() {

    companion object {
        private val TAG = FirebaseNotificationsService::class.java.simpleName
    }

    override fun onMessageReceived(msg: RemoteMessage?) {
        Log.v(TAG, "Message Received From Somewhere")
        if (msg?.toIntent()?.extras?.get("com.urbanairship.push.ALERT") != null) {
            super.onMessageReceived(msg)
        } else handleDataMessage(msg!!)
    }

    /**
     * Process the message (Virtuoso)
     * @param message - message data
     */
    private fun handleDataMessage(message: RemoteMessage) {
        val data = message.data
        // isNullOrEmpty treats a null map and an empty map alike, so no handler is built for an
        // empty payload.
        if (!data.isNullOrEmpty()) {
            val pushHandler = PushMessageHandler(applicationContext)
            pushHandler.onMessageReceived("google", data)
        } else {
            Log.d(TAG, "received remote message with no data.")
        }
    }
}
