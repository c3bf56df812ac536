/*
 * Hosts the VOD home screen: a vertical list of rails backed by one adapter that lives for the
 * fragment's lifetime, and a data source rebuilt with each view and constructed with this
 * fragment, whose update methods below set the rails, bookmarks and watchlist items. Each resume
 * refreshes the action bar and bookmarks, and tapping a featured item opens program details, a
 * live channel, or an in-app web page depending on its type. The fragment must be hosted by
 * VODHomeActivity.
 */
package nz.co.solrovik.vod.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import nz.co.solrovik.androidutils.ui.DisposableAwareFragment;
import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.main.HomeActivity;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.vod.data.model.Content;
import nz.co.solrovik.vod.data.model.FeaturedContent;
import nz.co.solrovik.vod.ui.home.adapters.HomeRailsListAdapter;
import nz.co.solrovik.vod.ui.programdetails.ProgramDetailsActivity;

import org.jetbrains.annotations.NotNull;

public class HomeFragment extends DisposableAwareFragment implements TintedImageView.TintedImageViewCallback, HomeView, HomeRailsListAdapter.HomeRailsListAdapterCallbacks
{
    public static final String TAG = "HomeFragment";
    public static final String TYPE_DISPLAY_DEFAULT = "DEFAULT";
    public static final String TYPE_DISPLAY_COMPACT = "COMPACT";
    public static final String TYPE_DISPLAY_FEATURED = "FEATURED";

    /**
     * Rail indices for the home screen, from 0 (featured) to 8 (continue watching).
     */
    public static final int HOME_SCREEN_RAIL_FEATURED = 0;
    public static final int HOME_SCREEN_RAIL_LIVETV = 1;
    public static final int HOME_SCREEN_RAIL_WATCHLIST = 2;
    public static final int HOME_SCREEN_RAIL_LATEST_CATCHUP = 3;
    public static final int HOME_SCREEN_RAIL_MOSTPOPULAR_TV = 4;
    public static final int HOME_SCREEN_RAIL_MOSTPOPULAR_MOVIES = 5;
    public static final int HOME_SCREEN_RAIL_MOSTPOPULAR_SPORTS = 6;
    public static final int HOME_SCREEN_RAIL_BOXSETS = 7;
    public static final int HOME_SCREEN_RAIL_CONTINUE_WATCHING = 8;

    private RecyclerView railsList;
    private HomeRailsListAdapter railsAdapter;
    private HomeDataSource datasource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created once here, before any view exists, so it keeps its rails across
        // view recreation and is attached to each new list in onViewCreated.
        railsAdapter  = new HomeRailsListAdapter(getContext(), this);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        Log.d(TAG, "onCreateView called");


        // Analytics
        //-----------------------------------------------------------------------------
        SkyEPGApplication.getApplication().trackScreenView("VOD Home Screen");



        // A new data source is made for every view and released in onDestroyView, so one never
        // outlives the view it updates.
        datasource = new HomeDataSource(this.getContext(), this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        railsList = view.findViewById(R.id.rails_list);
        railsList.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.VERTICAL, false));
        railsList.setAdapter(railsAdapter);

    }

    @Override
    public void onResume() {
        super.onResume();
        getContext().setActionBarCustomView();
        // Runs on every resume, so continue-watching entries are refreshed after returning from
        // any screen pushed from here.
        datasource.updateBookmark();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }




    /**
     * Narrowed to VODHomeActivity; a different host makes this cast throw, and it returns null
     * while the fragment is detached.
     */
    @Override
    public VODHomeActivity getContext() {
        return (VODHomeActivity)super.getContext();
    }

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onFeaturedItemClicked(Content item, FeaturedContent fcontent)
    {
        Log.d(TAG, "Here in Item Click");



        // Analytics
        //-----------------------------------------------------------------------------
        SkyEPGApplication.getApplication().trackEvent("FeaturedItem", "Tap", "VOD Tracking");

        // Types are compared ignoring case, so "Product" and "PRODUCT" both match; a type that is
        // none of product, event or link only records the analytics event.
        if (fcontent.getType().equalsIgnoreCase("product"))
        {

            Log.d(TAG, "Here in Item Click Show Details");

            // A product with no resolved content item is ignored.
            if (item != null)
            {
                ProgramDetailsActivity.push(getContext(), item.getId());
            }

        }
        else if (fcontent.getType().equalsIgnoreCase("event"))
        {

            Log.d(fcontent.getChannelNumber(), "::::::::::::: FEATURED EVENT :" + fcontent.getChannelNumber());

            HomeActivity.push(getActivity(), fcontent.getChannelNumber(), true);
        }
        else if (fcontent.getType().equalsIgnoreCase("link"))
        {
            // The extra keys here are the ones FeaturedLinkViewActivity reads for the URL and
            // toolbar title.
            Intent intent = new Intent(getActivity(),FeaturedLinkViewActivity.class);
            intent.putExtra("LINK_TO_OPEN",fcontent.getLink()) ;
            intent.putExtra("LINK_TITLE",fcontent.getTitle()) ;
            startActivity(intent);
        }


    }

    @Override
    public void colorChanged() {
        // Called back by a tinted image view when its colour changes, so the action bar and
        // navigation menu are redrawn to match.
        getContext().updateActionBar();
        ((VODHomeActivity) getActivity()).RefreshNavigationMenu();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        datasource.release();
    }



    @Override
    public void updateAll(ArrayList<Rail> rails) {

        railsAdapter.setData(rails);
        // The whole list is replaced and every rail rebound, unlike the two update methods below,
        // which hand only one kind of item list to the adapter.
        railsAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateBookmark(ArrayList<BookmarkItem> items) {
        railsAdapter.updateContinueWatching(items);
    }

    @Override
    public void updateWatchlist(@NotNull ArrayList<Content> items) {
        railsAdapter.updateWatchList(items);
    }
}
