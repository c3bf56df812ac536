package nz.co.solrovik.vod.download2go

import android.app.Notification
import android.content.Context
import android.content.Intent
import com.briridor.virtuososdk.service.VirtuosoServiceStarter
import nz.co.solrovik.skyconrad.R
import nz.co.solrovik.skyconrad.utils.NotificationUtils
import nz.co.solrovik.skyconrad.utils.NotificationUtils.ChannelImportance

/**
 * Supplies the notification used by the offline service when it runs in the foreground.
 */
class ServiceStarter : VirtuosoServiceStarter() {

    /**
     * @param context The application context.
     * @param intent  The intent, not used.
     * @return Returns the notification used by the Offline Service in Foreground Mode
     */
    override fun getForegroundServiceNotification(context: Context, intent: Intent?): Notification {
        // The foreground notification uses DOWNLOADS_CHANNEL_ID at LOW importance, with the same
        // channel name and description used elsewhere. The intent is ignored, so every call builds
        // the same notification.
        val name = context.getString(R.string.download_notifications_channel_name)
        val description = context.getString(R.string.download_notifications_channel_description)
        return NotificationUtils
                .getNotificationBuilder(context, DOWNLOADS_CHANNEL_ID, name, description, ChannelImportance.LOW)
                .setAutoCancel(true)
                .setContentTitle(context.getString(R.string.download_foreground_service_notification_title))
                .setContentText(context.getString(R.string.download_foreground_service_notification_text))
                .build()
    }
}
