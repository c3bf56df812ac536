/*
 * Tests BookmarkDao against a Robolectric-hosted Realm. Two bookmarks are written straight into
 * Realm, and one of them is marked synced. A logout-style deletion then runs, and after each step
 * the test checks the unsynced list and the lookups.
 */
package nz.co.solrovik.vod.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Arrays;

import nz.co.solrovik.vod.data.model.Bookmark;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Bookmarks wait as unsynced until the bookmark sync has sent them; a logout hides the synced ones
 * only, so that unsent progress still goes out.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkDaoTest {

    private final BookmarkDao dao = new BookmarkDao();

    @Before
    public void setUp() {
        Realm.init(RuntimeEnvironment.getApplication());
        // The named Realm file keeps these rows apart from the Realm files of the other DAO tests.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("bookmarks").schemaVersion(3L).build());
    }

    @Test
    public void syncedBookmarksLeaveTheUnsyncedListAndLogoutHidesOnlyThose() {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Both rows are written in one transaction, and try-with-resources closes this
            // instance before the DAO is queried.
            realm.executeTransaction(r -> r.copyToRealmOrUpdate(Arrays.asList(
                    new Bookmark("movie", null, 1L, 1L, 10L, 100L),
                    new Bookmark("ep1", "season", 1L, 2L, 20L, 100L))));
        }
        assertEquals(2, dao.getUnsyncedBookmark().size());

        // Only the episode is marked, found by both its content id and its season id, so the movie
        // stays in the unsynced list.
        dao.markAsSynced("ep1", "season");
        assertEquals("movie", dao.getUnsyncedBookmark().get(0).getContentId());
        assertEquals(1, dao.getUnsyncedBookmark().size());

        // Passing true hides the synced episode, so a lookup by its content id gives null, while
        // the unsynced movie is still found with a null season id.
        dao.markAsDeleted(true);
        assertNull(dao.getBookmarkByContentId("ep1"));
        assertEquals("movie", dao.getBookmarkByContentIdAndSeasonId("movie", null).getContentId());
    }
}
