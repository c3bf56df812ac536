/*
 * Shows the watchlist in a grid whose column count comes from UICommons, with an empty view when
 * there are no titles. The list is read from UserManager on every onStart and again on each
 * WatchlistUpdateEvent, which is delivered on the main thread. The fragment is subscribed only
 * between onStart and onStop, so changes made while it is stopped are picked up by the next
 * onStart.
 */
package nz.co.solrovik.vod.ui.watchlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.utils.UICommons;
import nz.co.solrovik.vod.auth.UserManager;
import nz.co.solrovik.vod.data.model.Content;
import nz.co.solrovik.vod.data.sync.WatchlistUpdateEvent;
import nz.co.solrovik.vod.ui.catchup.CatchUpRecyclerAdapter;

/**
 * The watchlist screen of the VOD home's menu: the user's watchlist titles in the catch-up grid, in the order
 * UserManager sorts them, refreshed when the watchlist changes. A tile opens the title's details.
 */
public class WatchlistFragment extends Fragment {

    // VODHomeActivity compares the tag with the fragment's simple class name.
    public static final String TAG = "WatchlistFragment";

    /**
     * A field initialiser, so one adapter serves the fragment instance even if onCreateView runs
     * again.
     */
    private final CatchUpRecyclerAdapter adapter = new CatchUpRecyclerAdapter();
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_watchlist, container, false);
        RecyclerView grid = view.findViewById(R.id.watchlist_grid);
        grid.setLayoutManager(new GridLayoutManager(view.getContext(), UICommons.getInstance().getNumberOfCatchUpGridColumns()));
        grid.setAdapter(adapter);
        emptyView = view.findViewById(R.id.watchlist_empty);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // showWatchlist uses emptyView, so it runs from onStart, after onCreateView has set it.
        showWatchlist();
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, mirroring onStart, so no event reaches a stopped
        // fragment.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWatchlistEvent(WatchlistUpdateEvent event) {
        showWatchlist();
    }

    private void showWatchlist() {
        // requireContext throws when the fragment is detached. This method is called only from
        // onStart and from events received while the fragment is registered.
        List<Content> contents = UserManager.getInstance(requireContext()).getSortedContentList();
        adapter.setData(contents);
        emptyView.setVisibility(contents.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
