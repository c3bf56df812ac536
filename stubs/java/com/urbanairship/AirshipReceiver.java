// Stand-in for Urban Airship's receiver (com.urbanairship.AirshipReceiver): turns the broadcasts of the stand-in
// PushManager (and of the notifications it posts) into the callbacks below, which the app's subclass overrides under
// the library's callback names. An opened notification whose callback launched nothing opens the app.
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.push.PushMessage;

public class AirshipReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
    public static final String ACTION_NOTIFICATION_DISMISSED = "com.urbanairship.push.DISMISSED";
    public static final String ACTION_CHANNEL_CREATED = "com.urbanairship.push.CHANNEL_CREATED";
    public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";
    public static final String ACTION_CHANNEL_REGISTRATION_FAILED = "com.urbanairship.push.CHANNEL_REGISTRATION_FAILED";

    public static final String EXTRA_PUSH_BUNDLE = "com.urbanairship.push.EXTRA_PUSH_MESSAGE_BUNDLE";
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
    public static final String EXTRA_BUTTON_ID = "com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_ID";
    public static final String EXTRA_CHANNEL_ID = "com.urbanairship.push.EXTRA_CHANNEL_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        PushMessage message = new PushMessage(intent.getBundleExtra(EXTRA_PUSH_BUNDLE));
        boolean hasNotification = intent.hasExtra(EXTRA_NOTIFICATION_ID);
        NotificationInfo info = new NotificationInfo(message, intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1));
        switch (action) {
            case ACTION_PUSH_RECEIVED:
                onPushReceived(context, message, hasNotification);
                if (hasNotification) {
                    onNotificationPosted(context, info);
                }
                break;
            case ACTION_NOTIFICATION_OPENED:
                String buttonId = intent.getStringExtra(EXTRA_BUTTON_ID);
                if (buttonId != null) {
                    onNotificationOpened(context, info, new ActionButtonInfo(buttonId));
                } else if (!onNotificationOpened(context, info)) {
                    // The receiver launched nothing itself: Airship opens the app, as its launcher would.
                    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    if (launch != null) {
                        context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    }
                }
                break;
            case ACTION_NOTIFICATION_DISMISSED:
                onNotificationDismissed(context, info);
                break;
            case ACTION_CHANNEL_CREATED:
                onChannelCreated(context, intent.getStringExtra(EXTRA_CHANNEL_ID));
                break;
            case ACTION_CHANNEL_UPDATED:
                onChannelUpdated(context, intent.getStringExtra(EXTRA_CHANNEL_ID));
                break;
            case ACTION_CHANNEL_REGISTRATION_FAILED:
                onChannelRegistrationFailed(context);
                break;
            default:
                break;
        }
    }

    /** A push arrived; notificationPosted tells whether it was shown. */
    public void onPushReceived(Context context, PushMessage message, boolean notificationPosted) {
    }

    /** A push was shown as a notification. */
    public void onNotificationPosted(Context context, NotificationInfo notificationInfo) {
    }

    /** A notification was opened; true when the receiver launched something itself. */
    public boolean onNotificationOpened(Context context, NotificationInfo notificationInfo) {
        return false;
    }

    /** A notification's action button was opened; true when the receiver launched something itself. */
    public boolean onNotificationOpened(Context context, NotificationInfo notificationInfo, ActionButtonInfo buttonInfo) {
        return false;
    }

    /** A notification was dismissed. */
    public void onNotificationDismissed(Context context, NotificationInfo notificationInfo) {
    }

    /** The channel was created. */
    public void onChannelCreated(Context context, String channelId) {
    }

    /** The channel was updated. */
    public void onChannelUpdated(Context context, String channelId) {
    }

    /** The channel registration failed. */
    public void onChannelRegistrationFailed(Context context) {
    }

    public static class NotificationInfo {

        private final PushMessage message;
        private final int notificationId;

        NotificationInfo(PushMessage message, int notificationId) {
            this.message = message;
            this.notificationId = notificationId;
        }

        public PushMessage getMessage() {
            return message;
        }

        public int getNotificationId() {
            return notificationId;
        }
    }

    public static class ActionButtonInfo {

        private final String buttonId;

        ActionButtonInfo(String buttonId) {
            this.buttonId = buttonId;
        }

        public String getButtonId() {
            return buttonId;
        }
    }
}
