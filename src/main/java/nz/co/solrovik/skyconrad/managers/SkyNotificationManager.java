/*
 * Schedules and cancels per-event reminder alarms through AlarmManager and mirrors each one in
 * shared preferences. Each alarm is identified by the event id plus a minute offset, set as the
 * intent type. One event can therefore hold several reminders at different offsets, and
 * cancelAlert can rebuild the matching PendingIntent. The intent passed to setSkyAlert carries the
 * event details as extras to whatever handles the alarm.
 */
package nz.co.solrovik.skyconrad.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import nz.co.solrovik.skyconrad.activities.main.AlarmReceiver;
import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;

public class SkyNotificationManager {

    public static void setSkyAlert(Context context,
                                   Event event,
                                   int offset,
                                   String channelImageReference,
                                   String eventInformation,
                                   Calendar currentMomment,
                                   Intent intentToShowWhenAlertActionIsTaken) {
        scheduleAlert(context, event.id, event.title, event.start, offset, channelImageReference, eventInformation, currentMomment, intentToShowWhenAlertActionIsTaken);
    }

    public static void removeSkyAlert(Context context, Event event, int offset) {
        cancelAlert(context, event.id, offset);
    }

    /**
     * The cancel only takes effect if this intent matches the scheduled one under
     * Intent.filterEquals, here the AlarmReceiver component and the type eventId+offset. The
     * shared-preference entry is removed either way.
     */
    private static void cancelAlert(Context context, String eventId, int offset) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentAlarm = new Intent(context, AlarmReceiver.class);
        intentAlarm.setType(eventId + offset);

        alarmManager.cancel(PendingIntent.getBroadcast(context, 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // need to remove alert from share prefs
        SkySharedPrefData.removeAlertForEvent(context, eventId, offset);
    }

    private static void scheduleAlert(Context context,
                                      String eventId,
                                      String eventTitle,
                                      long start,
                                      int offset,
                                      String channelImageReference,
                                      String eventInformation,
                                      Calendar currentMomment,
                                      Intent intentToShowWhenAlertActionIsTaken) {
        intentToShowWhenAlertActionIsTaken.putExtra(ALERT_EVENT_ID_EXTRA, eventId);
        intentToShowWhenAlertActionIsTaken.putExtra(ALERT_EVENT_TITLE_EXTRA, eventTitle);
        intentToShowWhenAlertActionIsTaken.putExtra("eventchannelimagereferencealertnotificationextra", channelImageReference);
        intentToShowWhenAlertActionIsTaken.putExtra("eventinfoalertnotificationextra", eventInformation);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(1000L * start);
        // Builds the weekday, the day of month followed by the suffix from
        // Utils.getDayOfMonthSuffix, the 24-hour hour and minute, then an upper-case AM/PM marker,
        // all in the default locale.
        String eventTimeText = String.format("%tA %te%s %tH:%tM%Tp", cal, cal,
                Utils.getDayOfMonthSuffix(cal.get(Calendar.DAY_OF_MONTH))
                ,cal,cal,cal);
        intentToShowWhenAlertActionIsTaken.putExtra("eventtimealertnotificationextra", eventTimeText);
        intentToShowWhenAlertActionIsTaken.putExtra(ALERT_TIME_REFERENCE_EXTRA, offset);
        // needs to be unique per event offset
        intentToShowWhenAlertActionIsTaken.setType(eventId + offset);
        // Request code 0 is shared by all alerts, so the type is what keeps them apart.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same event and offset are scheduled
        // again.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentToShowWhenAlertActionIsTaken, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // offset is in minutes before the start time, which is in seconds, e.g. offset 15 moves
        // the alert 900 s earlier.
        start -= 60L * offset;
        // The delay is measured from currentMomment and then added to the real clock. For example,
        // a start 3600 s after currentMomment with offset 10 gives 3000 s, so the alarm fires
        // 3,000,000 ms from now.
        long milliSecondsTimeToAlert = start - (currentMomment.getTimeInMillis() / 1000);
        milliSecondsTimeToAlert *= 1000;

        alarmManager.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + milliSecondsTimeToAlert,
                pendingIntent);

        // Recorded after scheduling, so the saved alert list reflects what has been set.
        SkySharedPrefData.addAlertForEvent(context, eventId, offset);

    }

    /**
     * Public so that code reading the alert intent can fetch these extras by the same keys.
     */
    public static final String ALERT_TIME_REFERENCE_EXTRA = "eventtimereferenealertnotificationextra";
    public static final String ALERT_EVENT_ID_EXTRA = "eventidalertnotificationextra";
    public static final String ALERT_EVENT_TITLE_EXTRA = "eventtitlealertnotificationextra";

}
