/*
 * Turns a scheduled reminder broadcast into a notification: it reads the event id, title and time
 * reference from the intent extras, removes the stored alert for that event, and posts a
 * high-importance notification on the reminders channel. The notification id is the event id
 * parsed as an int, so a second reminder for the same event replaces the first. Tapping the
 * notification opens PromoActivity.
 */
package nz.co.solrovik.skyconrad.activities.main;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.features.start.ui.view.PromoActivity;
import nz.co.solrovik.skyconrad.utils.NotificationUtils;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String alertEventId = intent.getStringExtra("eventidalertnotificationextra");
        String alertEventTitle = intent.getStringExtra("eventtitlealertnotificationextra");
        // A missing time reference defaults to 5, and this value selects which stored alert is
        // removed.
        int timeReference = intent.getIntExtra("eventtimereferenealertnotificationextra", 5);
        int androidIdentifier;

        try {
            // A missing id becomes notification id 0. A non-numeric id logs an error and returns
            // before the alert is removed or any notification is shown.
            androidIdentifier = (alertEventId != null) ? Integer.parseInt(alertEventId) : 0;
        } catch (NumberFormatException e) {
            Log.e("BroadCastReceiver", "Error getting eventId in AlarmReceiver");
            return;
        }

        //Remove from preferences
        SkySharedPrefData.removeAlertForEvent(context, alertEventId, timeReference);

        //Start Promotional Activity
        Notification.Builder builder = NotificationUtils.INSTANCE.getNotificationBuilder(
                context,
                "REMINDERS",
                context.getResources().getString(R.string.reminders_channel_name),
                context.getResources().getString(R.string.reminders_channel_description),
                NotificationUtils.ChannelImportance.HIGH);

        Intent toLaunch = new Intent(context, HomeActivity.class);
        intent.putExtra("eventidalertnotificationextra", alertEventId);
        toLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        toLaunch.setAction(alertEventId);
        // Tapping the notification opens PromoActivity. Every reminder uses request code 0, so
        // they all share one PendingIntent, which FLAG_UPDATE_CURRENT updates in place; since
        // Android 12 a PendingIntent must also say whether it is mutable.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, PromoActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        builder.setAutoCancel(true);
        // The event title is used as both the title and the body text.
        builder.setContentTitle(alertEventTitle);
        builder.setContentText(alertEventTitle);
        // The default notification sound plays on the notification stream.
        builder.setSound(alarmSound, AudioManager.STREAM_NOTIFICATION);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        NotificationUtils.INSTANCE.display(context, builder.build(), androidIdentifier);
    }
}
