/*
 * Exercises ContentDao over a Robolectric-hosted Realm. Each test saves unmanaged Content rows
 * built by the content helper, then reads them back through the DAO's lookups, catch-up grid
 * queries, rail feed query and clean-up calls. The ids helper turns a result list into an id list,
 * so the asserts check order as well as membership. The stamp given to each row is what the
 * deleteAllNotUpdated test compares against.
 */
package nz.co.solrovik.vod.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import nz.co.solrovik.vod.data.model.Content;
import nz.co.solrovik.vod.data.model.HomeFeedDetail;
import nz.co.solrovik.vod.data.model.SubContent;
import nz.co.solrovik.vod.ui.catchupfilter.FilterData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The catalogue store: contents saved through ContentDao are found again by id, by section with
 * the catch-up filters and sorts, and in home rail order; a sync's stamp retires what it did not
 * write.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentDaoTest {

    private final ContentDao dao = new ContentDao();

    @Before
    public void setUp() {
        Realm.init(RuntimeEnvironment.getApplication());
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("test").schemaVersion(3L).build());
    }

    /**
     * Builds an unmanaged Content with an empty, non-null subcontent list, so a test can add
     * episodes before saving; stamp becomes lastLocalUpdate.
     */
    static Content content(String id, String section, String title, String genre, long stamp) {
        Content c = new Content();
        c.setId(id);
        c.setSection(section);
        c.setTitle(title);
        c.setGenre(genre);
        c.setLastLocalUpdate(stamp);
        c.setSubContent(new RealmList<>());
        return c;
    }

    @Test
    public void savedContentIsFoundWithItsEpisodesAndUpdatedInPlace() {
        Content show = content("s1", "tvshows", "Show", "Drama", 1L);
        SubContent episode = new SubContent();
        episode.setId("e1");
        episode.setEpisodeNumber(2);
        show.getSubContent().add(episode);
        // save takes a list here and a single Content further down.
        dao.save(Arrays.asList(show, content("m1", "movies", "Film", "Comedy", 1L)));

        Content found = dao.viewById("s1");
        assertEquals("Show", found.getTitle());
        assertEquals(2, found.getSubContent().get(0).getEpisodeNumber());
        assertNotNull("episodes are stored in their own table too", new SubContentDao().viewById("e1"));

        // Saving the same id again replaces the row instead of adding one: the count stays at 2
        // and the new title is read back.
        dao.save(content("s1", "tvshows", "Show, renamed", "Drama", 2L));
        assertEquals(2, dao.listAll().size());
        assertEquals("Show, renamed", dao.viewById("s1").getTitle());
        // An unknown id gives null, not an exception.
        assertNull(dao.viewById("nope"));
    }

    @Test
    public void contentsAreFilteredAndSortedForTheCatchUpGrid() {
        Content a = content("a", "movies", "alpha", "Drama", 1L);
        a.setAddDate(new Date(1000));
        a.setChannelNumber("032");
        a.setRatingForFilter("R16");
        Content b = content("b", "movies", "Bravo", "Drama", 1L);
        b.setAddDate(new Date(3000));
        b.setChannelNumber("011");
        Content c = content("c", "movies", "charlie", "Comedy", 1L);
        c.setAddDate(new Date(2000));
        dao.save(Arrays.asList(a, b, c, content("t", "tvshows", "other", "Drama", 1L)));

        // Sort 0 puts the newest add date first: b at 3000, c at 2000, a at 1000. The tvshows row
        // is left out by section.
        assertEquals(Arrays.asList("b", "c", "a"), ids(dao.getContents("movies", 0, null)));
        // Sort 2 orders by title ignoring case: alpha, Bravo, charlie. A case-sensitive order
        // would have put Bravo first.
        assertEquals(Arrays.asList("a", "b", "c"), ids(dao.getContents("movies", 2, null)));
        // Sort 3 is the title order reversed: charlie, Bravo, alpha.
        assertEquals(Arrays.asList("c", "b", "a"), ids(dao.getContents("movies", 3, null)));

        // The genre filter keeps a and b, and the channel filter keeps only a, since b is on 011
        // and c has no channel. The all-ratings entry with an empty value does not exclude a,
        // which is rated R16.
        ArrayList<FilterData> filters = new ArrayList<>(Arrays.asList(
                new FilterData(0, 1, "Drama", "Drama"),
                new FilterData(1, 2, "Movies Channels", new String[]{"032", "033"}),
                new FilterData(2, 0, "All Ratings", "")));
        assertEquals(Arrays.asList("a"), ids(dao.getContents("movies", 0, filters)));
        // Genres come back sorted, not in insertion order: a (Drama) was saved before c (Comedy).
        // Each genre appears once, and only rows in the movies section count.
        assertEquals(Arrays.asList("Comedy", "Drama"), dao.getAllDisinctGenres("movies"));
    }

    @Test
    public void railContentsFollowTheFeedOrderAndSkipUnknownIds() {
        dao.save(Arrays.asList(content("x", "movies", "X", null, 1L), content("y", "movies", "Y", null, 1L)));
        HomeFeedDetail rail = new HomeFeedDetail();
        rail.setFeedContentIDString("y,missing,x");

        // The order of ids in the comma-separated string sets the result order, and an id with no
        // stored row is dropped rather than returned as null.
        assertEquals(Arrays.asList("y", "x"), ids(dao.getContentsFeed(rail)));
    }

    @Test
    public void contentNotWrittenBySyncIsMarkedThenDeleted() throws Exception {
        dao.save(Arrays.asList(content("old", "movies", "Old", null, 1L), content("new", "movies", "New", null, 2L)));

        // Only the row stamped below 2 is marked. The loop polls up to 100 times at 20 ms, about 2
        // seconds, in case the marking lands after the call returns.
        dao.deleteAllNotUpdated(2L);
        for (int i = 0; i < 100 && dao.viewById("old") != null; i++) {
            Thread.sleep(20);
        }
        assertNull("marked as deleted, so no longer found", dao.viewById("old"));
        // listAll still counts the marked row, so two rows remain until deleteAllMarkedAsDeleted
        // removes it.
        assertEquals(2, dao.listAll().size());

        dao.deleteAllMarkedAsDeleted();
        assertEquals(Arrays.asList("new"), ids(dao.listAll()));
    }

    @Test
    public void expiredContentIsInvalid() {
        Content expired = content("gone", "movies", "Gone", null, 1L);
        expired.setExpiryDate(new Date(System.currentTimeMillis() - 60000));
        Content current = content("here", "movies", "Here", null, 1L);
        current.setExpiryDate(new Date(System.currentTimeMillis() + 60000));
        // Three rows: one expired a minute ago, one expires a minute from now, and the _VIEWMORE
        // row has no section, title or expiry date. Only the expired one is removed.
        dao.save(Arrays.asList(expired, current, content("more_VIEWMORE", null, null, null, 1L)));

        dao.deleteAllInvalidContent();

        assertNull(dao.viewById("gone"));
        assertNotNull(dao.viewById("here"));
        assertNotNull(dao.viewById("more_VIEWMORE"));
    }

    /**
     * Keeps the list's order, so comparing to a fixed list also checks ordering.
     */
    static List<String> ids(List<Content> contents) {
        List<String> ids = new ArrayList<>();
        for (Content c : contents) {
            ids.add(c.getId());
        }
        return ids;
    }
}
