// Stand-in for Urban Airship's push manager (com.urbanairship.push.PushManager): no Airship server. The channel id is
// made on this device and kept in its preferences; a received push is shown as a notification while push and user
// notifications are both on, and told to the app's AirshipReceiver by broadcast.
package com.urbanairship.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.urbanairship.AirshipReceiver;

import java.util.UUID;

public class PushManager {

    private static final String PREFS = "com.urbanairship.push";
    private static final String CHANNEL_ID_KEY = "channel_id";
    private static final String NOTIFICATION_CHANNEL = "com.urbanairship.default";

    private final Context context;
    private final String channelId;
    private boolean pushEnabled = true;
    private boolean userNotificationsEnabled;
    private int lastNotificationId;

    public PushManager(Context context) {
        this.context = context.getApplicationContext();
        SharedPreferences preferences = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = preferences.getString(CHANNEL_ID_KEY, null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            preferences.edit().putString(CHANNEL_ID_KEY, stored).apply();
            broadcast(new Intent(AirshipReceiver.ACTION_CHANNEL_CREATED).putExtra(AirshipReceiver.EXTRA_CHANNEL_ID, stored));
        }
        this.channelId = stored;
    }

    /**
     * Here the id is set once the constructor returns and is never null, whereas Airship's
     * getChannelId gives null until the channel is registered with its server.
     */
    public String getChannelId() {
        return channelId;
    }

    public synchronized void setPushEnabled(boolean enabled) {
        pushEnabled = enabled;
    }

    public synchronized void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    /** Shows the push when it has an alert and notifications are on, then tells the AirshipReceiver. */
    public void onPushReceived(PushMessage message) {
        boolean show;
        synchronized (this) {
            show = pushEnabled && userNotificationsEnabled && message.getAlert() != null;
        }
        Intent received = new Intent(AirshipReceiver.ACTION_PUSH_RECEIVED)
                .putExtra(AirshipReceiver.EXTRA_PUSH_BUNDLE, message.getPushBundle());
        if (show) {
            int notificationId = post(message);
            received.putExtra(AirshipReceiver.EXTRA_NOTIFICATION_ID, notificationId);
        }
        broadcast(received);
    }

    private int post(PushMessage message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, "Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        int notificationId;
        synchronized (this) {
            notificationId = ++lastNotificationId;
        }
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info;
        // Only the alert text is shown: a title, action buttons or other notification options in
        // the push are ignored here, while Airship's default notification also shows the push's
        // title.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setSmallIcon(icon)
                .setContentText(message.getAlert())
                .setAutoCancel(true)
                .setContentIntent(receiverIntent(AirshipReceiver.ACTION_NOTIFICATION_OPENED, message, notificationId))
                .setDeleteIntent(receiverIntent(AirshipReceiver.ACTION_NOTIFICATION_DISMISSED, message, notificationId));
        manager.notify(notificationId, builder.build());
        return notificationId;
    }

    private PendingIntent receiverIntent(String action, PushMessage message, int notificationId) {
        Intent intent = new Intent(action)
                .setPackage(context.getPackageName())
                .addCategory(context.getPackageName())
                .putExtra(AirshipReceiver.EXTRA_PUSH_BUNDLE, message.getPushBundle())
                .putExtra(AirshipReceiver.EXTRA_NOTIFICATION_ID, notificationId);
        return PendingIntent.getBroadcast(context, notificationId * 2 + (action.equals(AirshipReceiver.ACTION_NOTIFICATION_OPENED) ? 0 : 1),
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()).addCategory(context.getPackageName()));
    }
}
