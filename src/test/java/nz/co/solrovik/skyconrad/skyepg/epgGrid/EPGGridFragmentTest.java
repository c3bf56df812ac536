package nz.co.solrovik.skyconrad.skyepg.epgGrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import nz.co.solrovik.skyconrad.LiveTestSupport;
import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.managers.SkyMasterManager;
import nz.co.solrovik.skyconrad.model.Channel;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.cells.EPGGridChannelCell;
import nz.co.solrovik.vod.data.dao.EpgDao;
import nz.co.solrovik.vod.data.model.Event;

/**
 * The TV guide: its channel column comes from the channel table the start-up writes, its
 * programmes from the events the sync keeps in Realm; the sync's update makes it load them. With
 * nothing to show, its loading dialog still goes away.
 */
@RunWith(RobolectricTestRunner.class)
public class EPGGridFragmentTest {

    private Backend backend;
    private Application app;
    private int now;
    private ActivityController<FragmentActivity> host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        now = (int) (System.currentTimeMillis() / 1000);
    }

    @After
    public void tearDown() {
        if (host != null) {
            // The grid leaves the EventBus with its host.
            host.destroy();
        }
        if (backend != null) {
            backend.shutdown();
        }
    }

    private static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    private List<String> programmeTitles(RecyclerView grid) {
        List<View> views = new ArrayList<>();
        collect(grid, views);
        List<String> titles = new ArrayList<>();
        for (View view : views) {
            if (view.getId() == R.id.mainTextView) {
                titles.add(((TextView) view).getText().toString());
            }
        }
        return titles;
    }

    private List<CharSequence> channelNames(RecyclerView grid) {
        List<View> views = new ArrayList<>();
        collect(grid, views);
        List<CharSequence> names = new ArrayList<>();
        for (View view : views) {
            if (view instanceof EPGGridChannelCell) {
                names.add(view.findViewById(R.id.imageView).getContentDescription());
            }
        }
        return names;
    }

    @Test
    public void gridShowsTheChannelTableWithTheEventsTheSyncStored() throws Exception {
        backend = LiveTestSupport.startBackendAndLoadChannels();
        Channel[] channels = SkyMasterManager.getInstance(app).getAllChannelsFromDatabase();
        assertTrue(channels.length > 1);

        // Resuming the host starts the sync, which stores the guide's events and tells the grid.
        RecyclerView grid = showGuide().findViewById(R.id.recyclerView);
        LiveTestSupport.idleUntil(() -> !new EpgDao().getEventsBetweenDates(now, now, channels[0].id).isEmpty());

        // The first channel's programme on air now comes into the grid, with the channel's name.
        List<Event> onNow = new EpgDao().getEventsBetweenDates(now, now, channels[0].id);
        assertEquals(1, onNow.size());
        LiveTestSupport.idleUntil(() -> programmeTitles(grid).contains(onNow.get(0).getTitle())
                && channelNames(grid).contains(channels[0].name));

        // Every programme shown is a stored event of a channel of the table.
        List<String> stored = new ArrayList<>();
        for (Channel channel : channels) {
            for (Event event : new EpgDao().getEventsBetweenDates(now - 86400, now + 8 * 86400, channel.id)) {
                stored.add(event.getTitle());
            }
        }
        for (String title : programmeTitles(grid)) {
            assertTrue(title, stored.contains(title));
        }
    }

    @Test
    public void withNothingToShowTheLoadingDialogGoesAway() throws Exception {
        // No start-up has run: no channels, no programmes.
        showGuide();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        LiveTestSupport.idleUntil(() -> !loading.isShowing());
    }

    private FragmentActivity showGuide() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = host.get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new EPGGridFragment()).commitNow();
        return activity;
    }
}
