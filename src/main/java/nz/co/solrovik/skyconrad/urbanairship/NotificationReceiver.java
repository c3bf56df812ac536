package nz.co.solrovik.skyconrad.urbanairship;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.urbanairship.AirshipReceiver;
import com.urbanairship.push.PushMessage;

public class NotificationReceiver extends AirshipReceiver {

    /**
     * Logs a received push message.
     *
     * @param context The application context.
     * @param message The push message.
     * @param notificationPosted Whether a notification was posted.
     */
    @Override
    public void onPushReceived(@NonNull Context context, @NonNull PushMessage message,
                     boolean notificationPosted) {
        Log.i("NotificationReceiver",
                "Received push message. Alert: " + message.getAlert() +
                        ". posted notification: " + notificationPosted);
    }

    /**
     * Logs a posted notification.
     *
     * @param context The application context.
     * @param notificationInfo The notification info object.
     */
    @Override
    public void onNotificationPosted(@NonNull Context context, @NonNull NotificationInfo notificationInfo) {
        Log.i("NotificationReceiver", "Notification posted. Alert: "
                + notificationInfo.getMessage().getAlert()
                + ". NotificationId: "
                + notificationInfo.getNotificationId());


    }

    /**
     * Logs an opened notification.
     *
     * @param context The application context.
     * @param notificationInfo The notification info object.
     * @return always {@code false}.
     */
    @Override
    public boolean onNotificationOpened(@NonNull Context context,
                        @NonNull NotificationInfo notificationInfo) {

        Log.i("NotificationReceiver", "Notification opened. Alert: "
                + notificationInfo.getMessage().getAlert()
                + ". NotificationId: "
                + notificationInfo.getNotificationId());
        return false;
    }

    /**
     * Logs an opened notification action button.
     *
     * @param context The application context.
     * @param notificationInfo The notification info object.
     * @param buttonInfo The notification action button info object.
     * @return always {@code false}.
     */
    @Override
    public boolean onNotificationOpened(@NonNull Context context, @NonNull NotificationInfo notificationInfo,
                        @NonNull ActionButtonInfo buttonInfo) {
        Log.i("NotificationReceiver", "Notification action button opened. Button ID: " + buttonInfo.getButtonId()
                + ". NotificationId: " + notificationInfo.getNotificationId());
        return false;
    }

    /**
     * Logs a dismissed notification.
     *
     * @param context The application context.
     * @param notificationInfo The notification info object.
     */
    @Override
    public void onNotificationDismissed(@NonNull Context context, @NonNull NotificationInfo notificationInfo) {
        Log.i("NotificationReceiver", "Notification dismissed. Alert: "
                + notificationInfo.getMessage().getAlert()
                + ". Notification ID: "
                + notificationInfo.getNotificationId());
    }

    /**
     * Called when the Airship channel is created.
     * @param context The application context.
     * @param channelId The channel ID
     */
    @Override
    public void onChannelCreated(@NonNull Context context, @NonNull String channelId) {
        Log.i("NotificationReceiver", "Channel created. Channel Id:" + channelId + ".");
    }

    /**
     * Called when the Airship channel is updated.
     * @param context The application context.
     * @param channelId The channel ID
     */
    @Override
    public void onChannelUpdated(@NonNull Context context, @NonNull String channelId) {
        Log.i("NotificationReceiver", "Channel updated. Channel Id:" + channelId + ".");
    }

    /**
     * Called when a channel registration request fails.
     *
     * @param context The application context.
     */
    @Override
    public void onChannelRegistrationFailed(Context context) {
        Log.i("NotificationReceiver", "Channel registration failed.");
    }

}
