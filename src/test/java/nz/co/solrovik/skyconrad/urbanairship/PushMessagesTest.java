/*
 * Gives the app's FirebaseNotificationsService a message in the intent form that the host's
 * receiver delivers, then checks where that message goes. An alert key becomes one notification
 * whose content intent starts PromoActivity. A virtuoso_command key is handed on by starting
 * VirtuosoService, which the test then runs by hand. The second test first starts the download SDK
 * and queues one title, so the remote wipe has an asset and a folder to delete.
 */
package nz.co.solrovik.skyconrad.urbanairship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.briridor.virtuososdk.SdkTestSupport;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.service.VirtuosoService;

import java.io.File;
import java.net.URL;
import java.util.List;

import nz.co.solrovik.skyconrad.features.start.ui.view.PromoActivity;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Firebase messages as the host delivers them to the app's messaging service: an Airship push
 * becomes a notification that opens the app; any other data message goes to the download SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** What the host's Firebase receiver hands the messaging service for one message. */
    private static Intent firebaseMessage(String key, String value) {
        // The RECEIVE action with a from extra is the shape the service accepts; the single data
        // key and its value decide which handler takes the message.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "000000000000").putExtra(key, value);
    }

    @Test
    public void airshipPushShowsANotificationThatOpensTheApp() throws Exception {
        Robolectric.setupService(FirebaseNotificationsService.class)
                .handleIntent(firebaseMessage("com.urbanairship.push.ALERT", "The final is live on Sport 1"));
        // The main looper is idled so anything the service posted to it has run before the
        // notifications are read.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("The final is live on Sport 1", shadowOf(shown.get(0)).getContentText().toString());

        // Sending the content intent acts as the user's tap, and the activity it starts is read
        // from the application's shadow.
        shown.get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PromoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadSdkRemoteWipeDeletesTheDownloads() throws Exception {
        SdkTestSupport.setUpProvider();
        MockWebServer titles = SdkTestSupport.startTitleServer();
        try {
            Virtuoso virtuoso = new Virtuoso(app);
            // The SDK is started with fixed credentials; the test then waits on the authentication
            // status that the wipe changes.
            virtuoso.startup(new URL("http://127.0.0.1:1/backplane"), "user", "device", "pub", "priv", null);
            ISegmentedAsset asset = SdkTestSupport.queueTitle(virtuoso, titles.url("/title/master.m3u8").url());
            // The loop does all its work in its condition: it drains the start intents the SDK's
            // startup queued, so the next read returns only the service the push starts.
            while (shadowOf(app).getNextStartedService() != null) {
                // the start intents of the SDK's startup
            }

            Robolectric.setupService(FirebaseNotificationsService.class)
                    .handleIntent(firebaseMessage("virtuoso_command", "remote_wipe"));
            // The messaging service does not wipe anything itself; it starts VirtuosoService with
            // the command, and because Robolectric runs no started service, the test creates the
            // service and delivers the command.
            Intent push = shadowOf(app).getNextStartedService();
            assertEquals(VirtuosoService.class.getName(), push.getComponent().getClassName());
            Robolectric.buildService(VirtuosoService.class, push).create().startCommand(0, 1);

            // Polls until the status changes, then checks that both the asset record and its local
            // folder are gone.
            SdkTestSupport.runUntil(() -> BackplaneSettings.getInstance(app, SdkTestSupport.AUTHORITY).getAuthenticationStatus() == -1);
            assertNull(virtuoso.getAssetManager().get(asset.getUuid()));
            assertFalse(new File(asset.getLocalBaseDir()).exists());
        } finally {
            // The title server stops even when an assertion above fails.
            titles.shutdown();
        }
    }
}
