/*
 * Shows one content type, given by the KEY_TYPE argument, as a grid of Realm query results that
 * ContentFilterView filters and sorts. Each reload queries ContentDao with the filter view's sort
 * index and selected filters and hands the live results to CatchUpRecyclerAdapter. It also moves
 * the change listener onto the new results, so a later database change triggers another reload.
 * The filter button opens VodFilterActivity, and its result, arriving in onActivityResult, updates
 * the filter view, reloads and logs a sort event. The listener is removed again in onDestroyView.
 */
package nz.co.solrovik.vod.ui.catchup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;

import kotlin.Unit;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.GAUtils;
import nz.co.solrovik.skyconrad.utils.UICommons;
import nz.co.solrovik.vod.data.dao.ContentDao;
import nz.co.solrovik.vod.data.model.Content;
import nz.co.solrovik.vod.ui.catchupfilter.ContentFilterView;
import nz.co.solrovik.vod.ui.catchupfilter.FilterData;
import nz.co.solrovik.vod.ui.catchupfilter.VodFilterActivity;

public class CatchUpContainerFragment extends Fragment implements RealmChangeListener<RealmResults<Content>> {

    public static final String KEY_TYPE = "extra.key.type";

    private ContentDao contentDao;
    private ContentFilterView filterView;
    private CatchUpRecyclerAdapter adapter;
    private String contentType;
    private ArrayList<FilterData> selectedFilters;
    private RealmResults<Content> contentResults;
    private RecyclerView recyclerView;

    public CatchUpContainerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // KEY_TYPE must be present: screenName switches on this value, and a switch on a null
        // String throws NullPointerException.
        contentType = getArguments().getString(KEY_TYPE);
        contentDao = new ContentDao();
        adapter = new CatchUpRecyclerAdapter();

        SkyEPGApplication.getApplication().trackScreenView(screenName(contentType));
    }

    /**
     * Any type other than movies, tvshows or sport, "kids" included, gets the box sets screen
     * name.
     */
    private static String screenName(String contentType) {
        switch (contentType) {
            case "movies":
                return GAUtils.MoviesScreenName;
            case "tvshows":
                return GAUtils.TVShowsScreenName;
            case "sport":
                return GAUtils.SportsScreenName;
            default:
                return GAUtils.BoxSetsScreenName;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_catchup_cotent_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.sportsGrid);
        int numColumns = UICommons.getInstance().getNumberOfCatchUpGridColumns();

        recyclerView.setLayoutManager(new GridLayoutManager(view.getContext(), numColumns));

        // On first creation contentResults is still null; the adapter treats that as zero items
        // until onResume calls reloadContent.
        if (recyclerView.getAdapter() == null) {
            adapter.setData(contentResults);
            recyclerView.setAdapter(adapter);
        }
        // When the view is re-created but the fragment survives, this re-attaches the listener
        // removed in onDestroyView to the results kept from before.
        if (contentResults != null) {
            contentResults.addChangeListener(this);
        }

        filterView = view.findViewById(R.id.contentFilterView);
        filterView.setOnFilterClick(this::openFilterScreen);
        filterView.setOnFilterChange(this::onFilterChanged);
    }

    /**
     * Both callbacks return Unit because the filter view takes them as Kotlin function types.
     */
    private Unit openFilterScreen() {
        VodFilterActivity.push(this, filterView.getSelectedFilterDataList());
        return Unit.INSTANCE;
    }

    private Unit onFilterChanged() {
        reloadContent();
        return Unit.INSTANCE;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Kids content gets no filter UI, but the list still reloads with whatever sort and
        // filters the view reports.
        if ("kids".equals(contentType)){
            filterView.hideFilter();
        }else {
            filterView.showFilter();
        }
        reloadContent();

    }

    /**
     * Reads the sort index and selected filters fresh from the filter view each time, so that view
     * is what decides the query.
     */
    private void reloadContent() {
        selectedFilters = filterView.getSelectedFilterDataList();
        // The change listener moves to the new results, so a content sync refreshes the grid.
        if (contentResults != null) {
            contentResults.removeChangeListener(this);
        }
        contentResults = contentDao.getContents(contentType, filterView.getSortIndex(), selectedFilters);
        contentResults.addChangeListener(this);
        adapter.setData(contentResults);
    }

    /**
     * Builds the event name from the sort index and the upper-cased content type; for example,
     * index 1 with "movies" gives "LastChanceMOVIES". Indexes outside 0 to 2 keep the initial
     * value.
     */
    private void trackSortEvent(){
        String trackingItem = "";
        switch (filterView.getSortIndex()){
            case 0:
                trackingItem = "Latest" + contentType.toUpperCase();
                break;
            case 1:
                trackingItem = "LastChance" + contentType.toUpperCase();
                break;
            case 2:
                trackingItem = "A-Z" + contentType.toUpperCase();
                break;
        }
        SkyEPGApplication.getApplication().trackEvent(trackingItem, "Tap", "VOD Tracking");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result with request code 0, RESULT_OK and non-null data is applied; a cancelled
        // filter screen leaves the current filters.
        if (0 == requestCode && Activity.RESULT_OK == resultCode && data != null) {
            selectedFilters = (ArrayList<FilterData>) data.getSerializableExtra("extra_selected_filter_data");
            // The filter view is updated first because reloadContent reads the filters back from
            // it.
            filterView.updateSelectedFilter(selectedFilters);
            reloadContent();
            trackSortEvent();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (contentResults != null) {
            contentResults.removeChangeListener(this);
        }
    }

    @Override
    public void onChange(RealmResults<Content> element) {
        recyclerView.setVisibility(View.VISIBLE);
        reloadContent();
    }
}
