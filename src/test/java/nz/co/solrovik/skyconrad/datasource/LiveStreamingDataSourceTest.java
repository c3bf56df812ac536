/*
 * Drives LiveStreamingDataSource's concurrency lock for an MPX channel against the backend after a
 * sign-in, with the test as the PlayerView. onSuccess records the ConcurrencyResult and Media, and
 * onError records the message. Each test goes through lock(): it builds a fresh source, sets the
 * channel data, asks for the lock and idles until one callback fires. The channels come from the
 * MPXFeedManager dictionary, which is filled when the backend's channels load. Outcomes are told
 * apart by which of result and error ends up set, and by the player's error strings.
 */
package nz.co.solrovik.skyconrad.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import nz.co.solrovik.skyconrad.LiveTestSupport;
import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.managers.MPXFeedManager;
import nz.co.solrovik.skyconrad.model.MPXChannelData;
import nz.co.solrovik.skyconrad.network.response.concurrency.ConcurrencyResult;
import nz.co.solrovik.vod.auth.UserManager;
import nz.co.solrovik.vod.playervod.Media;
import nz.co.solrovik.vod.playervod.PlayerView;

/**
 * The live stream's lock: a subscribed channel is unlocked and handed to the player; refusals,
 * an expired MPX token, an unreadable answer and a lost connection each end as the player's
 * error or retry.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamingDataSourceTest implements PlayerView {

    private Backend backend;
    private Application app;
    private Lifecycle lifecycle;
    private ConcurrencyResult result;
    private Media media;
    private String error;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = LiveTestSupport.startBackendAndLoadChannels();
        LiveTestSupport.signIn();
        // setup() takes the activity through create, start and resume, so the source gets a
        // RESUMED lifecycle.
        lifecycle = Robolectric.buildActivity(FragmentActivity.class).setup().get().getLifecycle();
    }

    @After
    public void tearDown() {
        backend.shutdown();
    }

    @Override
    public void onSuccess(ConcurrencyResult result, Media media) {
        this.result = result;
        this.media = media;
    }

    @Override
    public void onError(String error) {
        this.error = error;
    }

    /**
     * Returns once either callback has fired; the caller then checks which one did.
     */
    private void lock(MPXChannelData channel) throws Exception {
        LiveStreamingDataSource source = new LiveStreamingDataSource(app, this, lifecycle);
        source.setMpxChannelData(channel);
        source.getConcurrencyLock();
        LiveTestSupport.idleUntil(() -> result != null || error != null);
    }

    /**
     * Gives null for an id absent from the dictionary; "001" and "002" come from the backend's
     * line-up.
     */
    private MPXChannelData channel(String id) {
        return MPXFeedManager.getInstance(app).mMPXChannelDataDictionary.get(id);
    }

    @Test
    public void aSubscribedChannelIsUnlockedForThePlayer() throws Exception {
        lock(channel("001"));
        assertNull(error);
        // A granted lock yields a stream URL under the backend's base URL and a live Media whose
        // mediaID is the channel id.
        assertTrue(result.getUnlockedStreamUrl().startsWith(backend.url()));
        assertTrue(media.isLive());
        assertEquals("001", media.mediaID);
    }

    @Test
    public void aChannelOutsideTheSubscriptionsIsRefused() throws Exception {
        lock(channel("002"));
        assertNull(result);
        // "002" is outside the signed-in user's subscriptions, so the refusal reaches onError; the
        // error is also the assertion message, so any other text shows in the failure.
        assertTrue(error, error.startsWith("Entitlement check failed"));
    }

    @Test
    public void anExpiredMpxTokenIsRenewedAndTheLockAskedAgain() throws Exception {
        // The stored token is unusable. The test passes only if the source obtains a new token and
        // asks for the lock again, leaving a different token stored.
        UserManager.getInstance(app).setMpxToken("expired");
        lock(channel("001"));
        assertNull(error);
        assertTrue(result.getUnlockedStreamUrl().startsWith(backend.url()));
        assertNotEquals("expired", UserManager.getInstance(app).getMpxToken());
    }

    @Test
    public void anAnswerThatIsNoLockIsReported() throws Exception {
        MPXChannelData notAStream = new MPXChannelData();
        // Aims the stream URL at the initialise endpoint, whose reply is not a lock answer, so the
        // generic getting-content error must be reported.
        notAStream.setSkyStreamUrl(backend.url() + "/config/initialise?");
        lock(notAStream);
        assertEquals(app.getString(R.string.getting_content_to_play_error), error);
    }

    @Test
    public void aLostConnectionIsReported() throws Exception {
        // With no stored token and the backend shut down, no request can succeed; the failure must
        // surface as the vod_mediaplay_error text.
        UserManager.getInstance(app).removeMpxToken();
        backend.shutdown();
        lock(channel("001"));
        assertEquals(app.getString(R.string.vod_mediaplay_error), error);
    }
}
