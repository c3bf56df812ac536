/*
 * Runs a real search against the test backend: setUp starts the backend, loads the channels and
 * registers this test as the observer of the search notification name, whose params are added to
 * posted. Because searchEvents answers asynchronously, every live test idles until something has
 * been posted. tearDown removes the observer before it shuts the backend down. The last test skips
 * the network and checks only how a search response is parsed.
 */
package nz.co.solrovik.skyconrad.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

import backend.Backend;
import nz.co.solrovik.skyconrad.LiveTestSupport;
import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.network.response.sky.SearchResponse;
import nz.co.solrovik.skyconrad.utils.NotificationCenter;

/**
 * The live search: SkyMasterManager sends the search request, and the events of the search
 * response reach the screen's observer through the NotificationCenter.
 */
@RunWith(RobolectricTestRunner.class)
public class SkyMasterManagerSearchTest implements NotificationCenter.NotificationCenterObserver {

    private Backend backend;
    /**
     * Holds each post's params in the order they arrive: a successful search posts its list of
     * events, and a failed one posts null.
     */
    private final List<Object> posted = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        backend = LiveTestSupport.startBackendAndLoadChannels();
        NotificationCenter.addObserver(this, app.getString(R.string.search_notification), (name, params) -> posted.add(params));
    }

    @After
    public void tearDown() {
        NotificationCenter.removeObserver(this);
        backend.shutdown();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void searchResultsArePostedAsEvents() throws Exception {
        // The search covers only the channel ids the MPX feed kept, passed as one comma-separated
        // string.
        String channels = MPXFeedManager.getInstance(app).commaSeperatedChannelIds();
        // The START and ASC arguments are what the loop below checks as start times that never
        // decrease.
        SkyMasterManager.getInstance(app).searchEvents(app, "harbour", 0, 20, "START", "ASC", channels);
        LiveTestSupport.idleUntil(() -> !posted.isEmpty());

        ArrayList<Event> events = (ArrayList<Event>) posted.get(0);
        assertFalse(events.isEmpty());
        // Event times are in seconds, so the clock's milliseconds are divided by 1000 before they
        // are compared with end.
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < events.size(); i++) {
            Event event = events.get(i);
            // The title is the failure message, so a failing event is named; the search term may
            // be in either the title or the synopsis.
            assertTrue(event.title, (event.title + event.synopsis).toLowerCase().contains("harbour"));
            // This is a substring check against the comma-separated string, not an exact match
            // against one id.
            assertTrue(channels.contains(event.channel));
            assertTrue(event.end > now);
            // A search response carries no series: such an event is recorded on its own.
            assertNull(event.seriesId);
            // Index 0 has no event before it; from index 1 on, each start must be at least the
            // start before it.
            if (i > 0) {
                assertTrue(events.get(i - 1).start <= event.start);
            }
        }
    }

    @Test
    public void aFailedSearchPostsNull() throws Exception {
        // An empty search is refused by the server.
        SkyMasterManager.getInstance(app).searchEvents(app, " ", 0, 20, "START", "ASC", "");
        LiveTestSupport.idleUntil(() -> !posted.isEmpty());
        // The failure is posted exactly once, and its params are null instead of a list.
        assertEquals(1, posted.size());
        assertNull(posted.get(0));
    }

    @Test
    public void eventsWithoutAChannelAreLeftOut() {
        SearchResponse response = new Gson().fromJson("{\"events\":["
                + "{\"id\":\"1\",\"channel\":\"001\",\"title\":\"A\",\"start\":\"100\",\"end\":\"200\"},"
                + "{\"id\":\"2\",\"channel\":\"\",\"title\":\"B\",\"start\":\"100\",\"end\":\"200\"}]}", SearchResponse.class);
        // Parsing turns the string "100" into the number 100 and drops event 2 because its channel
        // is empty, which leaves only A.
        ArrayList<Event> events = SearchResponse.parseEventsArray(response);
        assertEquals(1, events.size());
        assertEquals("A", events.get(0).title);
        assertEquals(100, events.get(0).start);
    }
}
