package nz.co.solrovik.skyconrad.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import backend.Backend;
import nz.co.solrovik.skyconrad.LiveTestSupport;
import nz.co.solrovik.skyconrad.network.response.mpx.MPXResponse;

/**
 * The MPX channel feed: only channels of the app config with a stream are kept, highest
 * priority first, and the channel group the live screens show follows each new feed.
 */
@RunWith(RobolectricTestRunner.class)
public class MPXFeedManagerTest {

    private Backend backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        backend = LiveTestSupport.startBackendAndLoadChannels();
    }

    @After
    public void tearDown() {
        backend.shutdown();
    }

    private static String entry(String id, boolean withStream) {
        String content = withStream
                ? "[{\"plfile$url\":\"http://stream/" + id + "?a=1\",\"plfile$assetTypes\":[\"SkyGOStream\"]}]" : "[]";
        return "{\"title\":\"Channel " + id + "\",\"sky$skyGOChannelID\":\"" + id + "\",\"media$content\":" + content
                + ",\"media$thumbnails\":[{\"plfile$url\":\"http://logo/" + id + "\",\"plfile$assetTypes\":[\"SkyGOChannelLogoEPG\"]}]}";
    }

    @Test
    public void theGroupFollowsANewFeed() {
        MPXFeedManager feed = MPXFeedManager.getInstance(app);
        // The backend's feed has all four configured channels.
        assertEquals(4, feed.skyGOChannelGroup().channelIds.size());

        MPXResponse next = new Gson().fromJson("{\"entries\":[" + entry("003", true) + "," + entry("001", true) + ","
                + entry("002", false) + "," + entry("999", true) + ",{\"title\":\"Promo\"}]}", MPXResponse.class);
        feed.loadMPXData(next);

        // 002 has no stream, 999 is not in the app config and the promo entry has no images; the rest by priority.
        String ordered = feed.commaSeperatedChannelIds();
        assertEquals(2, ordered.split(",").length);
        assertEquals(Arrays.asList(ordered.split(",")), feed.skyGOChannelGroup().channelIds);
        assertEquals("http://logo/003", feed.EPGImageUrlForChannelId("003"));
        assertNull(feed.EPGImageUrlForChannelId("002"));
    }
}
