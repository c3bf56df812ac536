package nz.co.solrovik.skyconrad.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nz.co.solrovik.skyconrad.features.start.ui.view.PromoActivity;
import nz.co.solrovik.skyconrad.managers.SkyNotificationManager;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;

/** The reminder alarm, given the broadcast SkyNotificationManager schedules. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    @Test
    public void reminderAlarmPostsTheNotificationAndForgetsTheAlert() {
        Context context = RuntimeEnvironment.getApplication();
        SkySharedPrefData.addAlertForEvent(context, "4711", 15);
        Intent alarm = new Intent(context, AlarmReceiver.class);
        alarm.putExtra(SkyNotificationManager.ALERT_EVENT_ID_EXTRA, "4711");
        alarm.putExtra("eventtitlealertnotificationextra", "Evening News");
        alarm.putExtra("eventtimereferenealertnotificationextra", 15);

        new AlarmReceiver().onReceive(context, alarm);

        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4711);
        assertEquals("Evening News", shadowOf(shown).getContentTitle().toString());
        assertEquals(PromoActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(SkySharedPrefData.alertExists(context, "4711", 15));
    }
}
