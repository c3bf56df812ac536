/*
 * Saves four events on two channels, then queries EpgDao with windows of different widths and
 * compares the returned ids. The event helper builds an unmanaged Event with integer start and
 * end, and ids maps a result list to ids in order.
 */
package nz.co.solrovik.vod.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.solrovik.vod.data.model.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The TV guide reads events back by channel and time window: an event belongs to a window when it
 * is on air at some moment of it.
 */
@RunWith(RobolectricTestRunner.class)
public class EpgDaoTest {

    private final EpgDao dao = new EpgDao();

    @Before
    public void setUp() {
        Realm.init(RuntimeEnvironment.getApplication());
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("epg").schemaVersion(3L).build());
    }

    private static Event event(String id, String channel, int start, int end) {
        Event e = new Event();
        e.setId(id);
        e.setChannelNumber(channel);
        e.setStart(start);
        e.setEnd(end);
        return e;
    }

    private static List<String> ids(List<Event> events) {
        List<String> ids = new ArrayList<>();
        for (Event e : events) {
            ids.add(e.getId());
        }
        return ids;
    }

    @Test
    public void eventsOnAirInTheWindowAreFoundInStartOrder() {
        // Saved out of start order, so start-ordered results show the DAO sorts instead of keeping
        // insertion order.
        dao.save(Arrays.asList(event("late", "001", 200, 300), event("early", "001", 100, 200),
                event("other", "002", 100, 300), event("before", "001", 0, 100)));

        // At the single moment 150 only early (100 to 200) is on air: before ends at 100 and late
        // starts at 200.
        assertEquals(Arrays.asList("early"), ids(dao.getEventsBetweenDates(150, 150, "001")));
        assertEquals("an event ending as the moment starts is no longer on air",
                Arrays.asList("late"), ids(dao.getEventsBetweenDates(200, 200, "001")));
        // The window 100 to 250 takes early and late but not before, whose end falls exactly at
        // 100.
        assertEquals(Arrays.asList("early", "late"), ids(dao.getEventsBetweenDates(100, 250, "001")));
        // Events from both channels come back in one list ordered by start, so other (start 100)
        // sits between the two events of channel 001.
        assertEquals(Arrays.asList("early", "other", "late"),
                ids(dao.getEventsBetweenDatesByChannelIds(150, 250, new String[]{"001", "002"})));
        // An empty channel array gives an empty list instead of matching every channel.
        assertTrue(dao.getEventsBetweenDatesByChannelIds(150, 250, new String[0]).isEmpty());
    }
}
