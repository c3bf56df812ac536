/*
 * Drives the app's start-up against a local Backend. A session is fetched from the backend's login
 * endpoint and stored in the shared preferences, the splash intent is built, and then the VOD home
 * is created. The test waits until an UPDATED ServiceEvent reaches this class's EventBus
 * subscriber. It then checks the Realm tables for contents, feeds and events, that the pending
 * bookmark went out, and the home's rail count. A separate test checks that stored passwords read
 * back unchanged.
 */
package nz.co.solrovik.vod.data.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.Realm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nz.co.solrovik.skyconrad.AppFlow;
import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;
import nz.co.solrovik.vod.data.dao.BookmarkDao;
import nz.co.solrovik.vod.data.dao.ContentDao;
import nz.co.solrovik.vod.data.dao.HomeFeedDao;
import nz.co.solrovik.vod.data.model.Bookmark;
import nz.co.solrovik.vod.data.model.Event;
import nz.co.solrovik.vod.ui.home.VODHomeActivity;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The background sync as the app starts it: each activity's resume (but the splash's) starts
 * SyncService, which fills Realm from the backend and tells the open screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds each ServiceEvent status in arrival order. With the default thread mode, EventBus
     * calls onServiceEvent on the thread that posts.
     */
    private final List<ServiceEvent.Status> events = new ArrayList<>();
    private Backend backend;
    private ActivityController<VODHomeActivity> screen;

    @Before
    public void setUp() {
        // Each test gets its own backend, and tearDown shuts it down.
        backend = Backend.startForApp();
        // This must be undone in tearDown, or the default bus would keep delivering to this
        // instance after the test.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        if (screen != null) {
            // The home leaves the EventBus with its screen.
            screen.destroy();
        }
        EventBus.getDefault().unregister(this);
        backend.shutdown();
    }

    @Subscribe
    public void onServiceEvent(ServiceEvent event) {
        events.add(event.getStatus());
    }

    /** A viewer signed in on this device before: the session the sign-in stores. */
    private void storeSession() throws IOException {
        // Logs in over HTTP with OkHttp, then copies sessiontoken and profileId from the JSON
        // reply into SkySharedPrefData with the same credentials, so the app starts signed in.
        JsonObject login = new JsonObject();
        login.addProperty("username", "viewer@example.com");
        login.addProperty("password", "harbour123");
        login.addProperty("deviceID", "a1b2c3d4e5f60003");
        Request request = new Request.Builder().url(backend.url() + "/auth/login")
                .post(RequestBody.create(MediaType.get("application/json"), login.toString())).build();
        // try-with-resources closes the response. A reply missing either field makes get return
        // null and the following getAsString fail with a NullPointerException.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            JsonObject session = JsonParser.parseString(response.body().string()).getAsJsonObject();
            SkySharedPrefData.setAuthSessionToken(app, session.get("sessiontoken").getAsString());
            SkySharedPrefData.setAuthProfileID(app, session.get("profileId").getAsString());
            SkySharedPrefData.setEmail(app, "viewer@example.com");
            SkySharedPrefData.setPassword(app, "harbour123");
        }
    }

    @Test
    public void aPasswordWithANonAsciiLetterOrASpaceIsStoredAndReadBack() {
        // The escaped character is outside ASCII, so this checks that storage keeps such
        // characters. The second value checks an embedded space.
        SkySharedPrefData.setPassword(app, "h\u0101rbour123");

        assertEquals("h\u0101rbour123", SkySharedPrefData.getPassword(app));
        SkySharedPrefData.setPassword(app, "harbour 123");
        assertEquals("harbour 123", SkySharedPrefData.getPassword(app));
    }

    @Test
    public void resumeOfTheVodHomeSyncsTheBackendIntoRealmAndTheHomeShowsIt() throws IOException {
        storeSession();
        // The returned intent is what the home is built from below; building it posts no
        // ServiceEvent, as the assert before the home shows.
        Intent home = AppFlow.startApp();
        try (Realm realm = Realm.getDefaultInstance()) {
            // A bookmark saved before the home opens is unsynced, which gives the sync something
            // to send.
            realm.executeTransaction(r -> r.copyToRealmOrUpdate(new Bookmark("M1002", null, 1L, 2L, 60000L, 600000L)));
        }
        assertTrue("the splash starts no sync", events.isEmpty());
        assertTrue(new HomeFeedDao().getAllFeedsSortedByOrder().isEmpty());
        // setup runs the home through create, start and resume, and that resume starts the sync.
        screen = Robolectric.buildActivity(VODHomeActivity.class, home).setup();
        // The adapter is taken now, while Realm still holds no feeds, and its count is checked at
        // the end.
        RecyclerView.Adapter<?> rails = ((RecyclerView) screen.get().findViewById(R.id.rails_list)).getAdapter();

        // Polls until an UPDATED status has been received from the sync.
        AppFlow.idleUntil(() -> events.contains(ServiceEvent.Status.UPDATED));
        assertNotNull(new ContentDao().viewById("S2001"));
        // Index 2 of the feeds sorted by order is the Movies feed the backend serves.
        assertEquals("Movies", new HomeFeedDao().getAllFeedsSortedByOrder().get(2).getTitle());
        try (Realm realm = Realm.getDefaultInstance()) {
            assertTrue(!realm.where(Event.class).findAll().isEmpty());
        }
        // A separate wait, because receiving UPDATED does not by itself show that the bookmark has
        // been sent.
        AppFlow.idleUntil(() -> new BookmarkDao().getUnsyncedBookmark().isEmpty());
        // The home, opened on an empty Realm, shows the stored rails, with its continue-watching and
        // watchlist rails.
        assertEquals(new HomeFeedDao().getAllFeedsSortedByOrder().size() + 2, rails.getItemCount());
    }
}
