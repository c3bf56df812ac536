/*
 * Exercises VODDataSource for series "S2001", whose three episodes setUp saves out of order (3, 1,
 * 2). The next-episode checks therefore pass only if the source goes by episode number rather than
 * list position. The test is the PlayerView: onSuccess records the result and Media, and onError
 * records the message. The next-episode and end-slate checks read only stored content. The lock
 * test signs in and waits for the backend's answer, as the live channel test does.
 */
package nz.co.solrovik.skyconrad.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import io.realm.RealmList;
import nz.co.solrovik.skyconrad.LiveTestSupport;
import nz.co.solrovik.skyconrad.network.response.concurrency.ConcurrencyResult;
import nz.co.solrovik.vod.data.dao.ContentDao;
import nz.co.solrovik.vod.data.model.Content;
import nz.co.solrovik.vod.data.model.SubContent;
import nz.co.solrovik.vod.playervod.Media;
import nz.co.solrovik.vod.playervod.PlayerView;
import nz.co.solrovik.vod.ui.player.EndSlateModel;

/**
 * The VOD player's data: the title's stream is locked like a live channel's, and an episode
 * knows the one that follows it, for the end slate and autoplay.
 */
@RunWith(RobolectricTestRunner.class)
public class VODDataSourceTest implements PlayerView {

    private Backend backend;
    private Application app;
    private Lifecycle lifecycle;
    private ConcurrencyResult result;
    private Media played;
    private String error;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = LiveTestSupport.startBackendAndLoadChannels();
        lifecycle = Robolectric.buildActivity(FragmentActivity.class).create().get().getLifecycle();
        Content series = new Content();
        series.setId("S2001");
        series.setTitle("Harbour Patrol");
        RealmList<SubContent> episodes = new RealmList<>();
        episodes.add(episode("E2001-3", 3, "Night Watch"));
        episodes.add(episode("E2001-1", 1, "Storm Warning"));
        episodes.add(episode("E2001-2", 2, "Lost Dinghy"));
        series.setSubContent(episodes);
        // Saved before any source is built, so each test's source can find the series through the
        // Media's season id "S2001".
        new ContentDao().save(series);
    }

    @After
    public void tearDown() {
        backend.shutdown();
    }

    /**
     * The media id is "MEDIA-" plus the episode id, matching media(). All episodes share the
     * series title and season "1", which the end slate's subtitle uses.
     */
    private static SubContent episode(String id, int number, String title) {
        SubContent episode = new SubContent();
        episode.setId(id);
        episode.setEpisodeNumber(number);
        episode.setEpisodeTitle(title);
        episode.setSeriesTitle("Harbour Patrol");
        episode.setSeasonNumber("1");
        episode.setMediaId("MEDIA-" + id);
        return episode;
    }

    @Override
    public void onSuccess(ConcurrencyResult result, Media media) {
        this.result = result;
        this.played = media;
    }

    @Override
    public void onError(String error) {
        this.error = error;
    }

    /**
     * The seasonId ties a Media to a stored series; an empty one, as for "M1002", stands for a
     * title with no series.
     */
    private static Media media(String id, String seasonId) {
        return new Media("Harbour Patrol", "1", "MEDIA-" + id, "", id, seasonId, 2, "PG");
    }

    @Test
    public void anEpisodeKnowsTheNextOne() {
        // Episode 2's next is episode 3, and the subtitle is built from the next episode's season
        // number, episode number and title: "SEASON 1 EPISODE 3: Night Watch".
        VODDataSource source = new VODDataSource(app, media("E2001-2", "S2001"), this, lifecycle);
        assertTrue(source.isNextEpisodeAvailable());
        assertEquals("E2001-3", source.getNextAvailableSubContent().getId());
        assertEquals("S2001", source.getContent().getId());
        EndSlateModel slate = source.getEndSlateModel();
        assertEquals("Harbour Patrol", slate.getTitle());
        assertEquals("SEASON 1 EPISODE 3: Night Watch", slate.getSubTitle().toString());
    }

    @Test
    public void theLastEpisodeAndASingleTitleHaveNoNext() {
        // Episode 3 has the highest number, so there is no next episode and the end slate is null;
        // "M1002" with an empty season id has no content at all.
        VODDataSource last = new VODDataSource(app, media("E2001-3", "S2001"), this, lifecycle);
        assertFalse(last.isNextEpisodeAvailable());
        assertNull(last.getEndSlateModel());
        VODDataSource single = new VODDataSource(app, media("M1002", ""), this, lifecycle);
        assertNull(single.getContent());
        assertFalse(single.isNextEpisodeAvailable());
    }

    @Test
    public void theTitlesStreamIsLockedForThePlayer() throws Exception {
        LiveTestSupport.signIn();
        // onSuccess must return this same Media instance (assertSame), marked not live.
        Media media = media("E2001-1", "S2001");
        VODDataSource source = new VODDataSource(app, media, this, lifecycle);
        source.getConcurrencyLock();
        LiveTestSupport.idleUntil(() -> result != null || error != null);
        assertNull(error);
        assertTrue(result.getUnlockedStreamUrl().startsWith(backend.url()));
        assertSame(media, played);
        assertFalse(played.isLive());
    }
}
