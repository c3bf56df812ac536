/*
 * Checks that a download-complete broadcast ends in a posted notification, and that tapping it
 * leads through the splash flow to the VOD home with the downloads list open. The test starts the
 * local backend and a title server, signs in, starts the download SDK and queues one title. It
 * then broadcasts the completion with that asset and idles the main looper so the receiver can
 * post. Finally it fires the notification's content intent and builds each screen it starts in
 * turn.
 */
package nz.co.solrovik.vod.download2go;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import backend.Backend;

import com.briridor.virtuososdk.SdkTestSupport;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Virtuoso;

import java.net.URL;

import nz.co.solrovik.skyconrad.AppFlow;
import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.features.start.ui.view.PromoActivity;
import nz.co.solrovik.vod.ui.downloads.DownloadsFragment;
import nz.co.solrovik.vod.ui.home.VODHomeActivity;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The download SDK's notice of a finished download, as its service broadcasts it to the app. */
@RunWith(RobolectricTestRunner.class)
public class DownloadNotificationTest {

    @Test
    public void downloadCompleteNotificationOpensDownloads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Backend backend = Backend.startForApp();
        MockWebServer titles = SdkTestSupport.startTitleServer();
        try {
            AppFlow.signIn();
            SdkTestSupport.setUpProvider();
            Virtuoso virtuoso = new Virtuoso(app);
            virtuoso.startup(new URL("http://127.0.0.1:1/backplane"), "user", "device", "pub", "priv", null);
            ISegmentedAsset asset = SdkTestSupport.queueTitle(virtuoso, titles.url("/title/master.m3u8").url());

            // The action is the provider's authority plus a suffix, and setPackage keeps the
            // broadcast within this app. The asset's id travels as "_id" and is the id the
            // notification is looked up by below.
            app.sendBroadcast(new Intent(VirtuosoProviderKt.AUTHORITY + ".NOTIFICATION_DOWNLOAD_COMPLETE")
                    .setPackage(app.getPackageName()).putExtra("notification_file", asset).putExtra("_id", asset.getId()));
            // Under Robolectric the broadcast and the receiver's work only run when the main
            // looper is idled, so without this the lookup below finds nothing.
            shadowOf(Looper.getMainLooper()).idle();
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification done = shadowOf(manager).getNotification(asset.getId());
            assertNotNull(done);

            done.contentIntent.send();
            Intent splash = shadowOf(app).getNextStartedActivity();
            // followSplash drives the splash screen built from the started intent and returns the
            // intent it goes on to start, which must open the VOD home.
            Intent home = AppFlow.followSplash(Robolectric.buildActivity(PromoActivity.class, splash).setup().get());
            ActivityController<VODHomeActivity> opened = Robolectric.buildActivity(VODHomeActivity.class, home).setup();
            assertTrue(opened.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DownloadsFragment);
            opened.destroy();
        } finally {
            titles.shutdown();
            backend.shutdown();
        }
    }
}
