/*
 * Drives the download features through the app's screens. Each test first signs in against a fresh
 * Backend and waits for the catalogue sync to store M1002. It then opens screens with Robolectric
 * and watches the download SDK's asset manager and service. Helpers open a details screen from the
 * sign-in activity, wait for the queued asset, start the local playback server the service asked
 * for, and read the service status. The tests cover a download stopped at the licence check, a
 * full download through listing, offline play and deletion, the Wi-Fi-only and subscription
 * refusals, keeping the Wi-Fi-only setting, expiry and sync survival, and tile contrast.
 */
package nz.co.solrovik.vod.download2go;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.briridor.virtuososdk.SdkTestSupport;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.download.DownloaderImplTest;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.service.OfflinePlaybackTest;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;
import com.briridor.virtuososdk.service.VirtuosoService;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import backend.Backend;
import nz.co.solrovik.skyconrad.AppFlow;
import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.download2go.DownloadableContentActivity;
import nz.co.solrovik.skyconrad.activities.registration.LoginActivity;
import nz.co.solrovik.skyconrad.activities.settings.DownloadSettingsActivity;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SettingSharedPrefData;
import nz.co.solrovik.skyconrad.views.TintedSwitch;
import nz.co.solrovik.vod.data.dao.ContentDao;
import nz.co.solrovik.vod.data.sync.SyncService;
import nz.co.solrovik.vod.playervod.Media;
import nz.co.solrovik.vod.playervod.VODPlayerActivity;
import nz.co.solrovik.vod.ui.home.NavigationTarget;
import nz.co.solrovik.vod.ui.home.VODHomeActivity;
import nz.co.solrovik.vod.ui.programdetails.ProgramDetailsActivity;

/** The download jobs as the signed-in viewer reaches them, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    private Backend backend;
    /**
     * The activity AppFlow.signIn leaves behind, from which details pushes each program details
     * screen.
     */
    private LoginActivity from;
    /**
     * Set only by the offline playback test, so stopBackend destroys it only when it was started.
     */
    private ServiceController<VirtuosoClientHTTPService> proxy;

    @Before
    public void signIn() {
        // Started before sign-in, since signing in and the sync it starts both call the backend.
        backend = Backend.startForApp();
        // the device has its disk and Wi-Fi before the app starts, which hands the engine its settings
        SdkTestSupport.onWifiWithFreeSpace();
        from = AppFlow.signIn();
        // Every test downloads or opens M1002, so the catalogue sync must have stored it first.
        AppFlow.idleUntil(() -> new ContentDao().viewById("M1002") != null);
    }

    @After
    public void stopBackend() {
        if (proxy != null) {
            proxy.destroy();
        }
        backend.shutdown();
    }

    /** The host starts the local playback server the download service asked for. */
    private static ServiceController<VirtuosoClientHTTPService> startPlaybackServer() {
        // Drains the recorded started-service intents in order and builds the first one aimed at
        // VirtuosoClientHTTPService, running create and then onStartCommand with flags 0 and start
        // id 1. Intents for other services are taken off the queue and dropped.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (VirtuosoClientHTTPService.class.getName().equals(intent.getComponent().getClassName())) {
                return Robolectric.buildService(VirtuosoClientHTTPService.class, intent).create().startCommand(0, 1);
            }
        }
        // Reached when the queue runs dry without a matching intent.
        throw new AssertionError("the download service started no playback server");
    }

    private ProgramDetailsActivity details(String contentId) {
        // Under Robolectric, push only records the started intent. That intent is read back and
        // built with setup, so the screen is created, started and resumed.
        ProgramDetailsActivity.push(from, contentId);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(ProgramDetailsActivity.class, intent).setup().get();
    }

    /** The asset the app's download call stored for the title, once the SDK has queued it. */
    private static ISegmentedAsset queuedAsset(Virtuoso virtuoso, String contentId) {
        // Returns null while nothing is stored for the id, or while the first asset's download
        // status is not yet 1, which keeps AppFlow.await polling.
        return AppFlow.await(() -> {
            List<?> found = virtuoso.getAssetManager().getByAssetId(contentId);
            return found.isEmpty() || ((ISegmentedAsset) found.get(0)).getDownloadStatus() != 1 ? null : (ISegmentedAsset) found.get(0);
        });
    }

    @Test
    public void downloadOnTheDetailsScreenQueuesTheTitleAndStopsAtTheLicenceCheck() throws Exception {
        ProgramDetailsActivity screen = details("M1002");
        screen.findViewById(R.id.download_button).performClick();

        // the MPX token and the title's DRM licence come first, then the SDK parses the backend's
        // manifest into a queued asset
        Virtuoso virtuoso = new Virtuoso(RuntimeEnvironment.getApplication());
        ISegmentedAsset asset = queuedAsset(virtuoso, "M1002");
        // The asset URL is the download manifest on the local backend, and it lists one segment.
        assertEquals(backend.url() + "/files/streams/download.m3u8", asset.getAssetURL());
        assertEquals(1, asset.getTotalSegments());
        assertEquals(1, virtuoso.getAssetManager().getQueue().size());

        // the SDK licence the backplane would issue is missing: the engine reports the
        // authentication failure (6) and downloads nothing
        IService service = virtuoso.getService();
        service.bind();
        // status gives -1 whenever the remote call throws, so polling goes on until the engine
        // really reports 6.
        AppFlow.idleUntil(() -> status(service) == 6);
        View state = screen.findViewById(R.id.downloadStateView);
        // The details screen shows the download state view once it sees the queue entry, and hides
        // the download button at the same time.
        AppFlow.idleUntil(() -> state.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.download_button).getVisibility());
        // the only queued download, with nothing downloaded, shows as paused
        assertEquals(View.VISIBLE, state.findViewById(R.id.download_paused_button).getVisibility());
        // Read again from the asset manager, so these checks see the state stored after the
        // failure rather than the copy queuedAsset returned.
        ISegmentedAsset stored = (ISegmentedAsset) virtuoso.getAssetManager().get(asset.getId());
        assertEquals(1, stored.getDownloadStatus());
        assertEquals(0, stored.getTotalSegmentsComplete());
        // Releases the service binding opened above before the test ends.
        service.unbind();
    }

    @Test
    public void downloadedTitleIsListedSizedPlayedOfflineAndDeleted() throws Exception {
        ProgramDetailsActivity screen = details("M1002");
        screen.findViewById(R.id.download_button).performClick();
        Virtuoso virtuoso = new Virtuoso(RuntimeEnvironment.getApplication());
        ISegmentedAsset asset = queuedAsset(virtuoso, "M1002");

        // behind the licence check: the engine's download thread fetches the segments
        Field running = VirtuosoService.class.getDeclaredField("running");
        running.setAccessible(true);
        DownloaderImplTest.downloadBehindLicenceCheck((VirtuosoService) running.get(null),
                (IEngVSegmentedFile) virtuoso.getAssetManager().get(asset.getId()));
        // the app's receiver tells of the finished download
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls the posted notifications until one is titled Download complete. Its text carries
        // the title's name.
        Notification done = AppFlow.await(() -> shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> "Download complete".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().orElse(null));
        assertEquals("Paper Kites", done.extras.getString(Notification.EXTRA_TEXT));
        // The bytes the backend serves for the single segment, kept to compare with what the local
        // server serves once the backend is gone.
        byte[] segment = Files.readAllBytes(Paths.get("stubs/resources/backend/files/streams/segment0.ts"));

        // the details screen offers the download, which opens the Downloads list
        View played = screen.findViewById(R.id.downloadStateView).findViewById(R.id.play_button);
        AppFlow.idleUntil(() -> played.getVisibility() == View.VISIBLE);
        played.performClick();
        // Built from the intent the details screen started.
        VODHomeActivity home = Robolectric.buildActivity(VODHomeActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        TextView header = home.findViewById(R.id.items_downloading_text);
        AppFlow.idleUntil(() -> "1 complete".equals(header.getText().toString()));
        RecyclerView list = home.findViewById(R.id.list);
        AppFlow.idleUntil(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Paper Kites", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        // its size (752 bytes, shown in whole MB), duration and rating
        assertEquals("1.0 MB | 86 min | G", ((TextView) row.findViewById(R.id.info_text)).getText().toString());

        // play hands the player the local server's URL, which serves the downloaded segment
        proxy = startPlaybackServer();
        row.findViewById(R.id.download_state).findViewById(R.id.play_button).performClick();
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(VODPlayerActivity.class.getName(), player.getComponent().getClassName());
        String manifest = ((Media) player.getSerializableExtra("CONTENT_TO_PLAY")).manifestUrl;
        assertTrue(manifest, manifest.startsWith("http://127.0.0.1:"));
        // With the backend shut down, the three fetches below can only be answered locally: the
        // master playlist, the media playlist on the line after STREAM-INF, and then the segment
        // on the line after EXTINF, which is compared byte for byte.
        backend.shutdown();
        String master = new String(OfflinePlaybackTest.get(new URL(manifest)), "UTF-8");
        String media = new String(OfflinePlaybackTest.get(new URL(OfflinePlaybackTest.lineAfter(master, "#EXT-X-STREAM-INF"))), "UTF-8");
        assertArrayEquals(segment, OfflinePlaybackTest.get(new URL(OfflinePlaybackTest.lineAfter(media, "#EXTINF"))));
        // the player plays what the local server serves: the downloaded 6 seconds
        VODPlayerActivity playing = Robolectric.buildActivity(VODPlayerActivity.class, player).setup().get();
        SeekBar seekBar = playing.findViewById(R.id.vod_controller_seek_bar);
        // The seek bar's max equals the 6 seconds the downloaded segment holds.
        AppFlow.idleUntil(() -> seekBar.getMax() == 6);
        // The path of the first segment on disk; it must exist now and be gone after deleting all.
        File file = new File(((ISegmentedAsset) virtuoso.getAssetManager().get(asset.getId()))
                .getSegments(RuntimeEnvironment.getApplication()).get(0).getFilePath());
        assertTrue(file.exists());

        // the download settings show the storage it takes; deleting all removes it
        DownloadSettingsActivity settings = Robolectric.buildActivity(DownloadSettingsActivity.class).setup().get();
        TextView taken = settings.findViewById(R.id.download_skygo_space_label);
        AppFlow.idleUntil(() -> "Downloads 1.0 MB".equals(taken.getText().toString()));
        // Delete all asks for confirmation first, and the latest AlertDialog's positive button
        // confirms it.
        settings.findViewById(R.id.delete_all_downloads_button).performClick();
        AppFlow.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The removal shows in four places: the storage label drops from 1.0 MB to 0.0 MB, the SDK
        // has no asset for M1002, the file is gone, and the header reads 0 complete.
        AppFlow.idleUntil(() -> "Downloads 0.0 MB".equals(taken.getText().toString()));
        assertTrue(virtuoso.getAssetManager().getByAssetId("M1002").isEmpty());
        assertFalse(file.exists());
        AppFlow.idleUntil(() -> "0 complete".equals(header.getText().toString()));
    }

    @Test
    public void noDownloadOnMobileDataWhileWifiOnlyOrWithoutTheSubscription() throws Exception {
        Virtuoso virtuoso = new Virtuoso(RuntimeEnvironment.getApplication());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current Wi-Fi network is kept so it can be restored after the mobile-data check.
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        // Makes a connected mobile network the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // the download settings start with downloads over mobile data off
        ProgramDetailsActivity screen = details("M1002");
        screen.findViewById(R.id.download_button).performClick();
        // Idling the main looper lets the click's dialog show before its message is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Downloads are set to use Wi-Fi only. Change this in the download settings.", AppFlow.latestDialogMessage());

        // Back on Wi-Fi, so the next refusal can only come from the subscription check.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // Harbour Movies' titles need the MOVIES subscription, which the viewer lacks
        ProgramDetailsActivity movie = details("M1001");
        movie.findViewById(R.id.download_button).performClick();
        AppFlow.idleUntil(() -> AppFlow.latestDialogMessage().startsWith("You are not subscribed"));
        // Neither refused click left an asset behind for either title.
        assertTrue(virtuoso.getAssetManager().getByAssetId("M1001").isEmpty());
        assertTrue(virtuoso.getAssetManager().getByAssetId("M1002").isEmpty());
    }

    @Test
    public void wifiOnlySwitchedOffIsKeptAndADownloadOnMobileDataGoesOnToTheLicenceCheck() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // on mobile data the details screen's Wi-Fi-only dialog opens the download settings
        ProgramDetailsActivity screen = details("M1002");
        View download = screen.findViewById(R.id.download_button);
        download.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<DownloadSettingsActivity> settings =
                Robolectric.buildActivity(DownloadSettingsActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        TintedSwitch wifiOnly = settings.get().findViewById(R.id.wifi_only_switch);
        // Waits until the screen shows the stored setting, which is still Wi-Fi only at this
        // point.
        AppFlow.idleUntil(wifiOnly::isChecked);
        // Turning the switch off raises the mobile-data warning, whose positive button is pressed
        // next.
        wifiOnly.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Downloads may now use mobile data. Charges from your provider may apply.", AppFlow.latestDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Destroyed so that the next screen is a fresh instance and cannot keep this one's switch
        // state.
        settings.pause().stop().destroy();
        // reopened, the screen shows the choice kept
        TintedSwitch reopened = Robolectric.buildActivity(DownloadSettingsActivity.class).setup().get().findViewById(R.id.wifi_only_switch);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(reopened.isChecked());

        // back on the same details screen, the download goes ahead
        download.performClick();
        // The click goes to the same details screen that refused before, now allowed on mobile
        // data.
        Virtuoso virtuoso = new Virtuoso(RuntimeEnvironment.getApplication());
        queuedAsset(virtuoso, "M1002");
        IService service = virtuoso.getService();
        service.bind();
        // Reaching status 6 shows the download went as far as the licence check despite mobile
        // data.
        AppFlow.idleUntil(() -> status(service) == 6);
        service.unbind();
    }

    @Test
    public void queuedTitleExpiresThirtyDaysOnAndACatalogueSyncKeepsIt() {
        Application app = RuntimeEnvironment.getApplication();
        // 2592000000 ms is 30 days. Dates are taken before and after queueing, so a run that
        // crosses midnight still matches one of them.
        String before = "Expires: " + new LocalDateTime(System.currentTimeMillis() + 2592000000L).toString("dd/MM/yyyy");
        details("M1002").findViewById(R.id.download_button).performClick();
        Virtuoso virtuoso = new Virtuoso(app);
        queuedAsset(virtuoso, "M1002");

        // Opens the home straight onto its Downloads target instead of going through the details
        // screen's play button.
        VODHomeActivity home = Robolectric.buildActivity(VODHomeActivity.class,
                VODHomeActivity.getNavigationIntent(app, NavigationTarget.DOWNLOADS, false)).setup().get();
        RecyclerView list = home.findViewById(R.id.list);
        AppFlow.idleUntil(() -> list.getChildCount() == 1);
        String expiry = ((TextView) list.getChildAt(0).findViewById(R.id.expiry_text)).getText().toString();
        String after = "Expires: " + new LocalDateTime(System.currentTimeMillis() + 2592000000L).toString("dd/MM/yyyy");
        assertTrue(expiry, expiry.equals(before) || expiry.equals(after));

        // the next catalogue sync refreshes the downloads and keeps the queued one
        AppFlow.idleUntil(() -> !"IN-PROGRESS".equals(SyncService.getInstance().getStatus()));
        SettingSharedPrefData.setLastDownloadTime(app, 0);
        SyncService sync = SyncService.getInstance();
        sync.start(app);
        AppFlow.idleUntil(() -> !"IN-PROGRESS".equals(sync.getStatus()));
        assertEquals("COMPLETED", sync.getStatus());
        // After the sync completes, the queued title still has exactly one asset.
        assertEquals(1, virtuoso.getAssetManager().getByAssetId("M1002").size());
    }

    @Test
    public void findMoreContentTileTitlesStandOutFromTheScreen() {
        DownloadableContentActivity screen = Robolectric.buildActivity(DownloadableContentActivity.class).setup().get();
        RecyclerView tiles = screen.findViewById(R.id.list);
        AppFlow.idleUntil(() -> tiles.getChildCount() > 0);
        TextView title = tiles.getChildAt(0).findViewById(R.id.textViewTitle);
        // The first child of the content view is the layout root. When it has no background, the
        // window's decor view background is used instead.
        View root = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        Drawable background = root.getBackground() != null ? root.getBackground() : screen.getWindow().getDecorView().getBackground();
        // 4.5:1 is the WCAG AA minimum contrast for normal-size text. A background that is not a
        // ColorDrawable makes the cast throw.
        assertTrue(ColorUtils.calculateContrast(title.getCurrentTextColor(), ((ColorDrawable) background).getColor()) >= 4.5);
    }

    /**
     * Any exception from the service call becomes -1, which matches none of the statuses the tests
     * wait for.
     */
    private static int status(IService service) {
        try {
            return service.getStatus();
        } catch (Exception e) {
            return -1;
        }
    }
}
