/*
 * Runs EpgDataSource under Robolectric against a backend that has loaded its channels, with the
 * test itself as the EpgView. Each EPGData passed to onSuccess is added to loaded, and any onError
 * throwable is kept in failure. A test first stores programmes through EpgDao, then calls getData
 * and waits with LiveTestSupport.idleUntil, because a load finishes asynchronously. Order matters:
 * the backend and its channel table must exist before the source reads channels.
 */
package nz.co.solrovik.skyconrad.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import nz.co.solrovik.skyconrad.LiveTestSupport;
import nz.co.solrovik.skyconrad.managers.SkyMasterManager;
import nz.co.solrovik.skyconrad.model.Channel;
import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.network.retrofit.exception.EmptyDataException;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.EpgView;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.models.EPGData;
import nz.co.solrovik.vod.data.dao.EpgDao;

/**
 * The guide's data: each load gives every stored programme of the table's channels once, however
 * often it reloads, and no channels or no programmes end as an error the grid can show.
 */
@RunWith(RobolectricTestRunner.class)
public class EpgDataSourceTest implements EpgView {

    private Backend backend;
    private Application app;
    private Lifecycle lifecycle;
    /**
     * Grows by one per successful load; the reload test waits for its size to reach 1 and then 2,
     * so a load that reported twice or not at all changes those counts.
     */
    private final List<EPGData> loaded = new ArrayList<>();
    private Throwable failure;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        backend = LiveTestSupport.startBackendAndLoadChannels();
        // The activity is only created, so the lifecycle handed to EpgDataSource is in the CREATED
        // state.
        lifecycle = Robolectric.buildActivity(FragmentActivity.class).create().get().getLifecycle();
    }

    @After
    public void tearDown() {
        backend.shutdown();
    }

    @Override
    public void onSuccess(@NonNull EPGData epgData) {
        loaded.add(epgData);
    }

    @Override
    public void onError(@NonNull Throwable throwable) {
        failure = throwable;
    }

    /**
     * Builds a programme row for EpgDao, with start and end in epoch seconds; the title comes from
     * the id, so id "a" gives "Programme a".
     */
    private static nz.co.solrovik.vod.data.model.Event stored(String id, String channel, int start, int end) {
        nz.co.solrovik.vod.data.model.Event event = new nz.co.solrovik.vod.data.model.Event();
        event.setId(id);
        event.setChannelNumber(channel);
        event.setTitle("Programme " + id);
        event.setStart(start);
        event.setEnd(end);
        return event;
    }

    @Test
    public void reloadingGivesEachProgrammeOnce() throws Exception {
        Channel[] channels = SkyMasterManager.getInstance(app).getAllChannelsFromDatabase();
        // Epoch seconds cast to int, matching the int start and end the stored events take.
        int now = (int) (System.currentTimeMillis() / 1000);
        List<nz.co.solrovik.vod.data.model.Event> events = new ArrayList<>();
        // Two programmes on the first channel and one on the second give three in all, two for
        // channels[0]. "a" started ten minutes ago, so now - 600 is the earliest start.
        events.add(stored("a", channels[0].id, now - 600, now + 600));
        events.add(stored("b", channels[0].id, now + 600, now + 1800));
        events.add(stored("c", channels[1].id, now, now + 3600));
        new EpgDao().save(events);

        EpgDataSource source = new EpgDataSource(lifecycle, this);
        source.getData();
        // The first callback must arrive before the reload, so the two getData calls cannot
        // overlap.
        LiveTestSupport.idleUntil(() -> loaded.size() == 1);
        source.getData();
        LiveTestSupport.idleUntil(() -> loaded.size() == 2);

        for (EPGData data : loaded) {
            // Both loads must report the same counts; a reload that duplicated or dropped stored
            // programmes would fail here.
            assertEquals(3, data.getProgramData().size());
            assertEquals(2, data.getChannelProgramData().get(channels[0].id).getProgramData().size());
        }
        // The first load handed to the grid is not changed by the second.
        assertEquals(3, loaded.get(0).getProgramData().size());
        // The grid starts at the earliest programme's start, on a half hour.
        EPGData data = loaded.get(1);
        // "a" starts at now - 600, the earliest of the three, and the first time label must be a
        // multiple of 1800 seconds.
        assertEquals(now - 600, data.getStartTime());
        assertEquals(0, data.getTimeData().get(0).getTime() % 1800);
    }

    @Test
    public void noProgrammesEndAsAnError() throws Exception {
        // Nothing is stored in this test, so the load must end in onError with EmptyDataException
        // and never call onSuccess.
        new EpgDataSource(lifecycle, this).getData();
        LiveTestSupport.idleUntil(() -> failure != null);
        assertTrue(failure instanceof EmptyDataException);
        assertFalse(loaded.size() > 0);
    }
}
