/*
 * Sets reminders with setSkyAlert and checks two things: the stored record that
 * SkySharedPrefData.alertExists finds by event id and minute offset, and the alarm that
 * Robolectric's AlarmManager holds. Firing the alarm's PendingIntent and idling the main looper
 * lets AlarmReceiver run, so the first test follows a reminder through to the notification shown.
 * Reminders are keyed by event id and offset, so one event can have several, and removing one
 * leaves the others.
 */
package nz.co.solrovik.skyconrad.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import nz.co.solrovik.skyconrad.activities.main.AlarmReceiver;
import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;

/**
 * Programme reminders: SkyNotificationManager arms an alarm the chosen minutes before the start,
 * and the alarm reaches AlarmReceiver, which shows the reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class SkyNotificationManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Event eventStartingIn(int minutes) {
        // The start is the current time in seconds plus the given minutes; for 60 minutes that
        // adds 3600, and the event lasts another 3600 s from there.
        int start = (int) (System.currentTimeMillis() / 1000) + minutes * 60;
        // The notification is later looked up under 4711, the number in this event id.
        return new Event("4711", "001", "Quiz Island", "Three teams, one island.", "Entertainment", "G", start, start + 3600, null);
    }

    @Test
    public void aReminderReachesAlarmReceiverWhichShowsIt() throws Exception {
        Event event = eventStartingIn(60);
        SkyNotificationManager.setSkyAlert(app, event, 15, null, "info", Calendar.getInstance(), new Intent(app, AlarmReceiver.class));
        assertTrue(SkySharedPrefData.alertExists(app, "4711", 15));

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertNotNull(alarm);
        // With a start 60 minutes away and a 15-minute reminder, the alarm falls 45 minutes from
        // now; multiplying by 1000L turns seconds into milliseconds in long arithmetic.
        long expected = (event.start - 15 * 60) * 1000L;
        // Five seconds of slack covers the time between reading the clock in eventStartingIn and
        // setSkyAlert reading it again.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - expected) < 5000);

        // Sending the operation stands for the alarm going off; AlarmReceiver's work runs once the
        // main looper is idled.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getNotification(4711);
        assertNotNull(notification);
        assertEquals("Quiz Island", notification.extras.getString(Notification.EXTRA_TITLE));
        // Once the reminder has been shown, its stored record for offset 15 is gone.
        assertFalse(SkySharedPrefData.alertExists(app, "4711", 15));
    }

    @Test
    public void removingAReminderCancelsOnlyThatOffset() {
        Event event = eventStartingIn(120);
        SkyNotificationManager.setSkyAlert(app, event, 15, null, "info", Calendar.getInstance(), new Intent(app, AlarmReceiver.class));
        SkyNotificationManager.setSkyAlert(app, event, 60, null, "info", Calendar.getInstance(), new Intent(app, AlarmReceiver.class));
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Two offsets of the same event give two separate scheduled alarms.
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());

        SkyNotificationManager.removeSkyAlert(app, event, 15);

        // Removing offset 15 cancels its alarm and its record, while offset 60 keeps both.
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        assertFalse(SkySharedPrefData.alertExists(app, "4711", 15));
        assertTrue(SkySharedPrefData.alertExists(app, "4711", 60));
    }
}
