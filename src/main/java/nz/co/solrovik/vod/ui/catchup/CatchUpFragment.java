/*
 * Presents the catch-up categories as five swipeable tabs. A ViewPager's adapter creates a
 * CatchUpContainerFragment per position with that position's type string, and a TabLayout bound to
 * the pager carries inflated custom tab views. The starting tab comes from the newInstance
 * argument, or from saved state after re-creation, and the pager moves there at the end of
 * onCreateView. A tab listener makes the selected title white, fades the others and writes the
 * matching type string to the static currentOpenedFragment. The index constants tie together pager
 * positions, the order of the added tab titles and that type mapping.
 */
package nz.co.solrovik.vod.ui.catchup;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.vod.ui.home.VODHomeActivity;

public class CatchUpFragment extends Fragment implements TintedImageView.TintedImageViewCallback {
    public static final String TAG = "CatchUpFragment";

    /**
     * Tab positions 0 to 4; the pager adapter, the addTab calls and updateCurrentOpenedFragment
     * all use this same order.
     */
    public static final int TV_SHOW_INDEX = 0;
    public static final int MOVIE_INDEX = 1;
    public static final int SPORT_INDEX = 2;
    public static final int BOXSETS_INDEX = 3;
    public static final int KIDS_INDEX = 4;

    /**
     * Each holds the latest fragment that TabPagerAdapter.getItem created for its position.
     */
    private CatchUpContainerFragment moviesFragment, tvShowsFragment, sportFragment, boxsetsFragment, kidsFragment;
    public static final String TAB_INDEX = "TAB_INDEX";
    private View rootView;
    private int tabIndex;
    private TabLayout tabLayout;


    /**
     * Static, so every instance shares it; it holds the type string of the tab last opened or
     * selected, using the same strings passed to CatchUpContainerFragment, and starts as
     * "tvshows".
     */
    public static String currentOpenedFragment = "tvshows";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without this argument the TV shows tab is used.
            tabIndex = getArguments().getInt(TAB_INDEX, TV_SHOW_INDEX);
            updateCurrentOpenedFragment(tabIndex);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_catch_up, container, false);

        // Set up the view pager and adapter.
        final ViewPager viewPager = rootView.findViewById(R.id.viewpager);
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager()));

        // Saved state overrides the argument, so re-creation reopens the tab that was showing.
        if (savedInstanceState != null) {
            tabIndex = savedInstanceState.getInt(TAB_INDEX);
            updateCurrentOpenedFragment(tabIndex);
        }

        // Set up the TabLayout with custom tab views and a listener that recolors
        // the tab titles when the selection changes.

        tabLayout = rootView.findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per adapter page, five here, so it must run before
        // the addTab calls, which fetch those tabs by position.
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.setSelectedTabIndicatorColor(TintedImageView.getCurrentTintColor());

        addTab(R.string.title_tvshows_catch_up, 0);
        addTab(R.string.title_movies_catch_up, 1);
        addTab(R.string.title_sports_catch_up, 2);
        addTab(R.string.title_boxsets_catch_up, 3);
        addTab(R.string.title_kids_catch_up, 4);

        // color the selected tab on default selection
        TabLayout.Tab mTab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
        ViewGroup mViewGroup = (ViewGroup) mTab.getCustomView();
        TextView color = mViewGroup.findViewById(R.id.tabTitleTextView);
        color.setTextColor(getResources().getColor(R.color.snowwhite));

        Log.d("Indicator", "here it is" + tabLayout.getSelectedTabPosition());

        // Selecting a tab makes its title white and records its type, and unselecting fades it;
        // swipes reach this listener too because setupWithViewPager links the pager and the tabs.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                ViewGroup tabView = (ViewGroup) tab.getCustomView();
                TextView color = tabView.findViewById(R.id.tabTitleTextView);
                color.setTextColor(getResources().getColor(R.color.snowwhite));
                int pos = tab.getPosition();
                updateCurrentOpenedFragment(pos);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                ViewGroup tabView = (ViewGroup) tab.getCustomView();
                TextView color = tabView.findViewById(R.id.tabTitleTextView);
                color.setTextColor(getResources().getColor(R.color.transparentfiftypercent));

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        Log.d(getClass().getSimpleName(), "Position: " + tabIndex);
        // Moving the pager also selects the matching tab, which runs the listener above. For
        // example, with tabIndex 2 the first title fades, the sport title turns white and
        // currentOpenedFragment becomes "sport".
        viewPager.setCurrentItem(tabIndex);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreateView restores the open tab from this key.
        if (tabLayout != null) {
            outState.putInt(TAB_INDEX, tabLayout.getSelectedTabPosition());
        }
    }

    /**
     * FragmentStatePagerAdapter calls getItem only for a page with no existing fragment, and it
     * may destroy off-screen pages while keeping their saved state.
     */
    class TabPagerAdapter extends FragmentStatePagerAdapter {

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Creates a new container fragment with its type string under KEY_TYPE. A position outside
         * 0 to 4 would return null, and the count of 5 keeps positions inside that range.
         */
        @Override
        public Fragment getItem(int position) {
            Bundle bundle;
            CatchUpContainerFragment fragment = null;
            switch (position){
                case TV_SHOW_INDEX:
                    tvShowsFragment = new CatchUpContainerFragment();
                    bundle = new Bundle();
                    bundle.putString(CatchUpContainerFragment.KEY_TYPE, "tvshows");
                    tvShowsFragment.setArguments(bundle);
                    fragment = tvShowsFragment;
                    break;
                case MOVIE_INDEX:
                    moviesFragment = new CatchUpContainerFragment();
                    bundle = new Bundle();
                    bundle.putString(CatchUpContainerFragment.KEY_TYPE, "movies");
                    moviesFragment.setArguments(bundle);
                    fragment = moviesFragment;
                    break;
                case SPORT_INDEX:
                    sportFragment = new CatchUpContainerFragment();
                    bundle = new Bundle();
                    bundle.putString(CatchUpContainerFragment.KEY_TYPE, "sport");
                    sportFragment.setArguments(bundle);
                    fragment = sportFragment;
                    break;
                case BOXSETS_INDEX:
                    boxsetsFragment = new CatchUpContainerFragment();
                    bundle = new Bundle();
                    bundle.putString(CatchUpContainerFragment.KEY_TYPE, "boxsets");
                    boxsetsFragment.setArguments(bundle);
                    fragment = boxsetsFragment;
                    break;
                case KIDS_INDEX:
                    kidsFragment = new CatchUpContainerFragment();
                    bundle = new Bundle();
                    bundle.putString(CatchUpContainerFragment.KEY_TYPE, "kids");
                    kidsFragment.setArguments(bundle);
                    fragment = kidsFragment;
                    break;
            }
            return fragment;

        }

        @Override
        public int getCount() {
            return 5;
        }
    }


    /**
     * Puts an inflated layout showing the title string into the existing tab at tabPosition;
     * getTabAt returns null for a tab that does not exist.
     */
    private void addTab(int title, int tabPosition) {
        // add custom tabs
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup item = (ViewGroup) inflater.inflate(R.layout.catchup_tabs_layout, null);
        TextView tabTitle = item.findViewById(R.id.tabTitleTextView);
        tabTitle.setText(getResources().getString(title));
        TabLayout.Tab mTab = tabLayout.getTabAt(tabPosition);
        mTab.setCustomView(item);
    }

    /**
     * Positions outside 0 to 4 leave currentOpenedFragment unchanged.
     */
    private void updateCurrentOpenedFragment(int position){
        switch (position){
            case TV_SHOW_INDEX:
                currentOpenedFragment = "tvshows";
                break;
            case MOVIE_INDEX:
                currentOpenedFragment = "movies";
                break;
            case SPORT_INDEX:
                currentOpenedFragment = "sport";
                break;
            case BOXSETS_INDEX:
                currentOpenedFragment = "boxsets";
                break;
            case KIDS_INDEX:
                currentOpenedFragment = "kids";
                break;
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * The starting tab travels in the arguments, which survive re-creation, and onCreate reads it
     * back.
     */
    public static CatchUpFragment newInstance(int tabIndex) {
        CatchUpFragment bFragment = new CatchUpFragment();
        Bundle args = new Bundle();
        args.putInt(TAB_INDEX, tabIndex);
        bFragment.setArguments(args);
        return bFragment;
    }

    /**
     * Every item is reported as handled; the home item triggers the activity's back handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        }
        return true;
    }

    /**
     * Runs when the tint color changes. It casts the host to VODHomeActivity to refresh its
     * navigation menu, then repaints the tab indicator with the new tint.
     */
    @Override
    public void colorChanged() {
        ((VODHomeActivity) getActivity()).RefreshNavigationMenu();
        tabLayout.setSelectedTabIndicatorColor(TintedImageView.getCurrentTintColor());

    }
}
