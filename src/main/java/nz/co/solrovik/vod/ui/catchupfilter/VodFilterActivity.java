/*
 * Runs a two-step filter picker that another screen starts for a result. The first step lists
 * three categories: genres, channels and ratings. Picking one swaps the same RecyclerView over to
 * a second adapter that lists that category's options, with the saved option marked. Picking an
 * option stores it in selectedFilters at the category's index and returns the whole list with
 * RESULT_OK, and the close text also returns the list as it stands. Back from the second step
 * returns to the first, while back from the first cancels; atFirstStep and selectedStep1Index
 * track which step is shown.
 */
package nz.co.solrovik.vod.ui.catchupfilter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.vod.data.dao.ContentDao;
import nz.co.solrovik.vod.data.model.Content;
import nz.co.solrovik.vod.ui.catchup.CatchUpFragment;

public class VodFilterActivity extends AppCompatActivity implements RealmChangeListener<RealmResults<Content>>,
        FiltersStep1RecyclerAdapter.ItemClickListener, FiltersStep2RecyclerAdapter.ItemClickListener {
    private RecyclerView filterList;
    private FiltersStep1RecyclerAdapter step1Adapter;
    private View actionBarView;
    private TextView titleView;

    /**
     * True while the category list is shown; onBackPressed and onChange both branch on it.
     */
    private boolean atFirstStep = true;
    private ContentDao contentDao = new ContentDao();
    private FiltersStep2RecyclerAdapter step2Adapter;
    /**
     * Holds one FilterData per category, indexed by step1 index: 0 for genres, 1 for channels and
     * 2 for ratings. This list is what the caller gets back.
     */
    private ArrayList<FilterData> selectedFilters;
    /**
     * Stays -1 until a category is opened. onChange reads it only once atFirstStep is false, and
     * by then showStep2 has set it.
     */
    private int selectedStep1Index = -1;

    private String filterType;

    public static final String EXTRA_SELECTED_FILTER_DATA = "extra_selected_filter_data";
    public static final int REQUEST_CODE = 0;

    /**
     * Passes the current selections so the picker can mark them. The result arrives in the
     * fragment's onActivityResult under REQUEST_CODE, and on RESULT_OK it carries the list under
     * EXTRA_SELECTED_FILTER_DATA.
     */
    public static void push(Fragment fragment, ArrayList<FilterData> selectedFilterData) {
        Intent intent = new Intent(fragment.getContext(), VodFilterActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_SELECTED_FILTER_DATA, selectedFilterData);
        intent.putExtras(bundle);
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Works like the fragment variant, but the result is delivered to the activity.
     */
    public static void push(Activity activity, ArrayList<FilterData> selectedFilterData) {
        Intent intent = new Intent(activity, VodFilterActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_SELECTED_FILTER_DATA, selectedFilterData);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_step1);

        // Setup the action bar for this activity
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        filterList = findViewById(R.id.filter_main_list);

        // Both adapters are created once here and swapped in and out of filterList as the steps
        // change.
        step1Adapter = new FiltersStep1RecyclerAdapter();
        step1Adapter.setClickListener(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        filterList.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(filterList.getContext(),
                linearLayoutManager.getOrientation());
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getBaseContext(),
                R.drawable.episode_divider));
        filterList.addItemDecoration(dividerItemDecoration);
        step2Adapter = new FiltersStep2RecyclerAdapter(this);
        step2Adapter.setClickListener(this);

        // setupActionBar must run before showStep1, because showStep1 writes to titleView, which
        // setupActionBar looks up. It also needs the toolbar already set as the support action
        // bar.
        setupActionBar();
        showStep1();
    }

    //shows step 1 with the filter categories
    private void showStep1() {
        atFirstStep = true;
        // The label order fixes the category indexes: positions 0, 1 and 2 become the index passed
        // to showStep2 and buildFilters.
        List<String> data = new ArrayList<>();
        data.add("All Genres");
        data.add("All Channels");
        data.add("All Ratings");

        step1Adapter.setData(data);
        filterList.setAdapter(step1Adapter);
        filterType = "";
        titleView.setText(filterType);

        // Reloaded from the launch intent each time step 1 is shown. When nothing was passed, one
        // default FilterData per category is created so that showStep2 can look up any of the
        // three indexes.
        selectedFilters = (ArrayList<FilterData>) getIntent().getSerializableExtra(EXTRA_SELECTED_FILTER_DATA);
        if (selectedFilters == null) {
            selectedFilters = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                selectedFilters.add(new FilterData());
            }
        }
    }

    //user clicks any button in step1, this method is called to show step 2
    private void showStep2(int index) {
        // Stored so that onChange can rebuild the options of the same category.
        selectedStep1Index = index;
        atFirstStep = false;

        FilterData selected = selectedFilters.get(selectedStep1Index);
        // The option list is rebuilt on every call, so genres are read again from contentDao each
        // time.
        step2Adapter.setData(selected, buildFilters(index));

        filterList.setAdapter(step2Adapter);
    }

    private ArrayList<FilterData> buildFilters(int index) {
        ArrayList<FilterData> filterData = new ArrayList<>();

        if (index == 0) {
            // Each option gets the category as its step1 index and its list position as its step2
            // index. "All Genres" takes 0 with an empty value and genre j takes j + 1, so genres
            // [Drama, Comedy] become (0, 1, Drama) and (0, 2, Comedy).
            final ArrayList<String> genres = contentDao.getAllDisinctGenres(CatchUpFragment.currentOpenedFragment);
            filterData.add(new FilterData(0, 0, "All Genres", ""));
            for (int j = 0; j < genres.size(); j++) {
                String genre = genres.get(j);
                filterData.add(new FilterData(0, j + 1, genre, genre));
            }
            filterType = "GENRES";
        } else if (index == 1) {
            // The groups match those in ChannelGroupsRecyclerAdapter, moved up by one so that "All
            // Channels", with no codes, sits at step2 index 0.
            filterData.add(new FilterData(1, 0, "All Channels", new String[]{}));
            filterData.add(new FilterData(1, 1, "Entertainment Channels", new String[]{"011", "015", "004", "005", "013", "010", "006", "007"}));
            filterData.add(new FilterData(1, 2, "Movies Channels", new String[]{"032", "033", "034", "036", "037", "039", "030", "031"}));
            filterData.add(new FilterData(1, 3, "SPORT Channels", new String[]{"051", "052", "053", "054", "055", "056", "057", "058", "060", "999"}));
            filterData.add(new FilterData(1, 4, "Factual Channels", new String[]{"070", "071", "072", "073", "074", "075", "076"}));
            filterData.add(new FilterData(1, 5, "Kids & family Channels", new String[]{"101", "102", "104", "100", "105", "103", "037"}));
            filterData.add(new FilterData(1, 6, "Lifestyle Channels", new String[]{"016", "017", "018", "014"}));

            filterType = "CHANNELS";
        } else if (index == 2) {
            filterData.add(new FilterData(2, 0, "All Ratings", ""));
            filterData.add(new FilterData(2, 1, "G", "G"));
            filterData.add(new FilterData(2, 2, "PG", "PG"));
            filterData.add(new FilterData(2, 3, "M", "M"));
            filterData.add(new FilterData(2, 4, "R16", "R16"));
            filterData.add(new FilterData(2, 5, "R18", "R18"));
            filterType = "RATINGS";
        }
        // For an index other than 0 to 2 the list stays empty and the title keeps its previous
        // filterType.
        titleView.setText(filterType);
        return filterData;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so all menu selections count as handled.
        return true;
    }

    //right at the top with close and back arrow
    private void setupActionBar() {
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        LayoutInflater inflator = LayoutInflater.from(VodFilterActivity.this);
        // A view inflated without a parent has no layout params until setCustomView attaches it,
        // so the height change has to come after setCustomView.
        actionBarView = inflator.inflate(R.layout.vod_action_bar_generic, null);

        getSupportActionBar().setCustomView(actionBarView);
        actionBarView.getLayoutParams().height = ActionBar.LayoutParams.MATCH_PARENT;

        titleView = actionBarView.findViewById(R.id.titleTextView);
        ImageView backArrow = actionBarView.findViewById(R.id.backArrowImage);
        //tint the back arrow before using it
        backArrow.setImageDrawable(Utils.colorBackArrow(this));
        InstrumentationCallbacks.setOnClickListenerCalled(backArrow,(View v) ->
                onBackClicked(v));

        //apply correct tintColor programmatically to close text
        TextView closeText = findViewById(R.id.closeText);
        // The close text is looked up from the activity's views, which now include the custom
        // view, and takes the same tint colour as tinted images.
        closeText.setTextColor(TintedImageView.getCurrentTintColor());

        InstrumentationCallbacks.setOnClickListenerCalled(closeText,(View view) ->
                onCloseClicked(view));
    }

    //back arrow click
    private void onBackClicked(View v) {
        onBackPressed();
    }

    //close button click
    private void onCloseClicked(View v) {
        applyAndFinish();
    }

    @Override
    public void onChange(RealmResults<Content> contents) {
        filterList.setVisibility(View.VISIBLE);
        if (!atFirstStep) {
            showStep2(selectedStep1Index);
        }
    }

    private void applyAndFinish() {
        Intent intent = new Intent();
        // Sends back the selections as they stand. The close text uses this path too, so closing
        // keeps earlier choices rather than cancelling.
        intent.putExtra(EXTRA_SELECTED_FILTER_DATA, selectedFilters);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClickFilterStep1Item(View view, int index) {
        showStep2(index);
    }

    @Override
    public void onClickFilterStep2Item(FilterData filterData) {
        // Rating titles get a prefix for display, so "PG", for example, becomes "Rated PG". This
        // changes the FilterData object taken from the step-two list.
        if(filterData.getStep1Index() == 2) { //Rating
            filterData.setFilterTitle("Rated " + filterData.getFilterTitle());
        }
        // Replaces only the chosen category's entry; the other two keep their previous selections.
        selectedFilters.set(filterData.getStep1Index(), filterData);
        applyAndFinish();
    }

    @Override
    public void onBackPressed() {
        // Back from the second step returns to the category list instead of leaving. Only from the
        // first step does the activity finish, with RESULT_CANCELED.
        if (atFirstStep) {
            setResult(Activity.RESULT_CANCELED);
            super.onBackPressed();
        } else {
            showStep1();
        }
    }
}
