/*
 * Exercises the player core over a real DefaultMediaPlayer fed by a MockWebServer. Each test
 * queues playlist or error responses, builds managers for the player through ManagerFactory, and
 * has Recorder append listener callbacks to the shared events list. Playback callbacks arrive on
 * the main looper, so waitFor alternates idling it with short real sleeps until a condition holds.
 * The DRM test adds a second player so an offline item with an empty token can be compared with a
 * tokened one. The last test calls DrmManager's static error helpers with no player at all.
 */
package nz.co.solrovik.vod.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.adobe.mediacore.DefaultMediaPlayer;
import com.adobe.mediacore.MediaPlayerStatus;
import com.adobe.mediacore.PSDKErrorCode;
import com.adobe.mediacore.drm.DRMAcquireLicenseListener;
import com.adobe.mediacore.drm.DRMAcquireLicenseSettings;
import com.adobe.mediacore.drm.DRMLicense;
import com.adobe.mediacore.drm.DRMMetadata;
import com.adobe.mediacore.utils.TimeRange;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.vod.player.drm.Drm3322Exception;
import nz.co.solrovik.vod.player.drm.Drm3323Exception;
import nz.co.solrovik.vod.player.manager.DrmManager;
import nz.co.solrovik.vod.player.manager.ManagerFactory;
import nz.co.solrovik.vod.player.manager.PlaybackManager;
import nz.co.solrovik.vod.player.model.VideoItem;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The player core the VOD and live screens play through: PlaybackManager over the media-core
 * player, and DrmManager for protected items and DRM failures.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerCoreTest {

    /**
     * Segments of 4.0 + 4.0 + 2.0 s give a 10 s item, which is the 10000 ms range end asserted
     * below. The ENDLIST tag gives the playlist a fixed end, so playback can complete.
     */
    private static final String VOD_PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n"
            + "#EXTINF:4.0,\na.ts\n#EXTINF:4.0,\nb.ts\n#EXTINF:2.0,\nc.ts\n#EXT-X-ENDLIST\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private DefaultMediaPlayer player;
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test. Each
     * Recorder of the test writes into it.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server.start();
        player = new DefaultMediaPlayer(app);
    }

    @After
    public void tearDown() throws Exception {
        player.release();
        server.shutdown();
    }

    @Test
    public void aVodItemStartsAtItsBookmarkPlaysThroughAndCompletes() {
        server.enqueue(new MockResponse().setBody(VOD_PLAYLIST));
        PlaybackManager manager = ManagerFactory.getPlaybackManager(player, app);
        manager.addEventListener(new Recorder());

        // The second argument is the start position in ms, so 4000 begins playback in the second 4
        // s segment.
        manager.setupVideo(new VideoItem(server.url("/vod/item.m3u8").toString(), "lock-token"), 4000);
        waitFor(() -> events.contains("playing"));

        // indexOf("prepared") + 1 equals indexOf("playing") only when "playing" was recorded
        // straight after "prepared". If "prepared" were missing, the left side is -1 + 1 = 0,
        // which matches only if "playing" is first.
        assertEquals("prepared before playing", events.indexOf("prepared") + 1, events.indexOf("playing"));
        assertTrue(manager.getCurrentTime() >= 4000);
        assertEquals(10000, manager.getPlaybackRangeEnd());

        // Playback starts at 4 s of 10, so 6 s remain; 7 s of looper time leaves a second over for
        // the completion callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(events.contains("complete"));
        assertTrue(manager.isCompleted());
        // play() after the end starts the item again from the beginning
        manager.play();
        shadowOf(Looper.getMainLooper()).idle();
        // A position under 4000 ms shows the restart went back past the starting bookmark, not
        // just to it.
        assertTrue(manager.getCurrentTime() < 4000);
    }

    @Test
    public void aPlaylistThatCannotBeLoadedIsReportedAsAPlayerError() {
        server.enqueue(new MockResponse().setResponseCode(404));
        PlaybackManager manager = ManagerFactory.getPlaybackManager(player, app);
        Recorder recorder = new Recorder();
        manager.addEventListener(recorder);

        manager.setupVideo(new VideoItem(server.url("/vod/missing.m3u8").toString(), "lock-token"), 0);
        // The wait is on recorder.error because onError stores the code in that field and adds
        // nothing to events.
        waitFor(() -> recorder.error != null);

        assertEquals(PSDKErrorCode.DOWNLOAD_ERROR, recorder.error);
        assertFalse(events.contains("prepared"));
        // the player is reset before the listeners hear of the error
        assertEquals(MediaPlayerStatus.IDLE, player.getStatus());
    }

    @Test
    public void aProtectedItemAuthenticatesWithItsTokenAndAnOfflineCopyDoesNot() {
        String licenceServer = server.url("/licence").toString();
        String protectedPlaylist = "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + licenceServer + "\"\n"
                + "#EXTINF:4.0,\na.ts\n#EXT-X-ENDLIST\n";
        // Two copies are queued because each of the two players fetches the playlist once, and
        // MockWebServer hands out queued responses in order.
        server.enqueue(new MockResponse().setBody(protectedPlaylist));
        server.enqueue(new MockResponse().setBody(protectedPlaylist));
        DrmManager drmManager = ManagerFactory.getDrmManager(player);
        PlaybackManager manager = ManagerFactory.getPlaybackManager(player, app);
        manager.addEventListener(new Recorder());

        // offline: no token, so the licence stored with the download is used and nothing is sent
        DefaultMediaPlayer offlinePlayer = new DefaultMediaPlayer(app);
        DrmManager offlineDrm = ManagerFactory.getDrmManager(offlinePlayer);
        // An empty token is what marks this manager's player as playing an offline copy.
        offlineDrm.setToken("");
        PlaybackManager offlineManager = ManagerFactory.getPlaybackManager(offlinePlayer, app);
        offlineManager.setupVideo(new VideoItem(server.url("/vod/offline.m3u8").toString(), ""), 0);
        waitFor(() -> offlinePlayer.getStatus() == MediaPlayerStatus.PLAYING);
        // acquire returns an Integer only when onDRMError ran, so no licence came back for the
        // licence server.
        assertTrue(acquire(offlinePlayer, licenceServer) instanceof Integer);
        offlinePlayer.release();

        drmManager.setToken("lock-token");
        manager.setupVideo(new VideoItem(server.url("/vod/protected.m3u8").toString(), "lock-token"), 0);
        waitFor(() -> events.contains("playing"));
        // With the token set, the same request yields a DRMLicense object instead of an error
        // code.
        assertTrue(acquire(player, licenceServer) instanceof DRMLicense);
    }

    @Test
    public void drmFailuresBecomeTypedExceptionsAndUserMessages() {
        assertTrue(DrmManager.isDrmError(3322));
        assertFalse(DrmManager.isDrmError(1002));
        // 3322 and 3323 each map to their own exception type, whether or not the messages are
        // null.
        assertTrue(DrmManager.logDrmException(3322, 1, "short", "long") instanceof Drm3322Exception);
        assertTrue(DrmManager.logDrmException(3323, 0, null, null) instanceof Drm3323Exception);
        // A DRM code without its own type, such as 3310, gets a general exception that is neither
        // subtype.
        Exception other = DrmManager.logDrmException(3310, 4, "short", "long");
        assertFalse(other instanceof Drm3322Exception || other instanceof Drm3323Exception);

        // 3323 has a string resource of its own; the minor code 0 does not change the message.
        assertEquals(app.getString(R.string.drm_error_3323),
                DrmManager.buildMessage(3323, 0, app.getPackageName(), app.getResources()));
        // For a code with no resource the message is built from the numbers, so it must contain
        // both the major 3310 and the minor 4.
        String unknown = DrmManager.buildMessage(3310, 4, app.getPackageName(), app.getResources());
        assertTrue(unknown, unknown.contains("3310") && unknown.contains("4"));
    }

    /** The licence the player's DRM module gives for the server, or its error number. */
    private static Object acquire(DefaultMediaPlayer player, String server) {
        // A one-element array lets the anonymous listener store its result, since a captured local
        // must be effectively final.
        Object[] result = new Object[1];
        // The result is read as soon as acquireLicense returns, so the listener must have been
        // called by then. Otherwise the assertNotNull below fails.
        player.getDRMManager().acquireLicense(new DRMMetadata(server), DRMAcquireLicenseSettings.FORCE_REFRESH,
                new DRMAcquireLicenseListener() {
                    @Override
                    public void onLicenseAcquired(DRMLicense license) {
                        result[0] = license;
                    }

                    @Override
                    public void onDRMError(int major, int minor, String shortMessage, String longMessage) {
                        result[0] = major;
                    }
                });
        assertNotNull(result[0]);
        return result[0];
    }

    private static void waitFor(BooleanSupplier condition) {
        // Checks the condition before each round and runs at most 250 rounds of 20 ms, about 5 s
        // of wall-clock time. The real sleep gives the player's own threads time to post their
        // work to the main looper.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test instead of silently ending the wait.
                throw new AssertionError(e);
            }
        }
        // A last idle and check, so a condition that turns true during the final round still
        // passes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Not static, so it can append to the outer test's events list. It records only prepared,
     * playing, complete and the error code, and ignores every other callback.
     */
    private class Recorder implements PlaybackManager.PlaybackManagerEventListener {
        /**
         * Null until onError runs; it then holds the last code reported.
         */
        PSDKErrorCode error;

        @Override public void onBufferStart() { }
        @Override public void onBufferComplete(boolean isPlaying) { }
        @Override public void onStateChange(MediaPlayerStatus status) { }
        @Override public void onPrepared() { events.add("prepared"); }
        @Override public void onPlaying() { events.add("playing"); }
        @Override public void onDimensionsChange(float height, float width) { }
        @Override public void onComplete() { events.add("complete"); }
        @Override public void onError(PSDKErrorCode code) { error = code; }
        @Override public void onRateChange(float speedRate) { }
        @Override public void onNativeError(int nativeError, int subError, String message) { }
        @Override public void onDrmError(int nativeError, int subError, String message) { }
        @Override public void onSeeking() { }
        @Override public void onSeekCompleted(long position) { }
        @Override public void onTimeChanged(TimeRange localSeekRange, float localTime) { }
    }
}
