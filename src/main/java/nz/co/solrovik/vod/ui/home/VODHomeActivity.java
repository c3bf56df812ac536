/*
 * Hosts the video-on-demand area behind a navigation drawer, putting one fragment at a time into
 * the fragment container and inflating a matching custom toolbar layout for each. A drawer tap or
 * a navtarget intent extra picks a NavigationTarget. onNavigationItemSelected then opens or reuses
 * that fragment, logs an analytics event, builds the action bar and recolours the drawer menu.
 * currentTarget is the shared state: it is saved across recreation and re-derived from the visible
 * fragment on back stack changes. Its ordinal indexes the drawer menu, so the enum order and the
 * menu order must match. Tint changes arrive through colorChanged and are pushed to the visible
 * fragment, the home logo and the drawer.
 */
package nz.co.solrovik.vod.ui.home;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import kotlin.Unit;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.SkyConradActivity;
import nz.co.solrovik.skyconrad.activities.main.SearchActivity;
import nz.co.solrovik.skyconrad.features.start.ui.view.PromoActivity;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.EPGGridFragment;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.NotificationCenter;
import nz.co.solrovik.skyconrad.utils.ParsableUtilsKt;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.vod.fragments.LiveTvFragment;
import nz.co.solrovik.vod.fragments.SettingsFragment;
import nz.co.solrovik.vod.ui.catchup.CatchUpFragment;
import nz.co.solrovik.vod.ui.downloads.DownloadsFragment;
import nz.co.solrovik.vod.ui.search.VODSearchActivity;
import nz.co.solrovik.vod.ui.watchlist.WatchlistFragment;

/**
 * The activity registers itself as the drawer's item listener and as a back stack listener, and
 * receives tint changes through colorChanged.
 */
public class VODHomeActivity extends SkyConradActivity
        implements FragmentManager.OnBackStackChangedListener,
        NavigationView.OnNavigationItemSelectedListener, NotificationCenter.NotificationCenterObserver, TintedImageView.TintedImageViewCallback {

    /**
     * Its ordinal is used as the drawer menu index in onCreate and RefreshNavigationMenu, and its
     * id is passed to setCheckedItem.
     */
    private NavigationTarget currentTarget = NavigationTarget.HOME;

    private NavigationView navView;
    /**
     * Root of whichever custom action bar layout was installed last. Every setup method finds its
     * buttons here, so setCustomActionBar or updateActionBar must have assigned it first.
     */
    private View customActionBarView;
    private ActionBarDrawerToggle drawerToggle;

    private SettingsFragment settingsFragment;
    /**
     * liveTvFragment and catchUpFragment are reassigned each time their drawer entries open, and
     * colorChanged reads them to recolour the visible one.
     */
    private LiveTvFragment liveTvFragment;
    private CatchUpFragment catchUpFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_home);


        // The toolbar becomes the support action bar, which every custom action bar method below
        // depends on; without it they return early.
        Toolbar testToolBar = findViewById(R.id.testToolbar);
        setSupportActionBar(testToolBar);


        // An intent target takes priority over saved state. Parsing also shows the home fragment
        // when a target is present.
        NavigationTarget nt = parseNavigationTarget(getIntent());

        if(nt!= null){
            currentTarget = nt;

            // navanim defaults to true, so only an explicit false turns off the window transition.
            if(!getIntent().getBooleanExtra("navanim",true)) {
                overridePendingTransition(0,0);
            }
        } else {
            if(savedInstanceState!= null)
            {
                // Reads back the value onSaveInstanceState stored under the same key.
                currentTarget = (NavigationTarget) savedInstanceState.getSerializable("MenuItem");
            } else {
                currentTarget = NavigationTarget.HOME;
            }
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's drawer icon, and syncState draws that icon
        // for the drawer's current open or closed state.
        drawerToggle = new ActionBarDrawerToggle(this, drawer, testToolBar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // The home bar is inflated whatever the target; the direct call to
        // onNavigationItemSelected below replaces it for other targets.
        setActionBarCustomView();

        navView = findViewById(R.id.nav_view);

        // navView must be assigned before this call, because RefreshNavigationMenu reads its menu.
        RefreshNavigationMenu();

        navView.setNavigationItemSelectedListener(this);

        //show selected navigation item


        MenuItem mi  = navView.getMenu().getItem(currentTarget.ordinal());


        // Calling the drawer handler directly opens the starting fragment and its action bar the
        // same way a tap would, and also closes the drawer.
        onNavigationItemSelected(mi);
        getSupportFragmentManager().addOnBackStackChangedListener(this);


        Log.d("******","****************************************** REFRESH");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's home button goes straight to the base Back handling, skipping the drawer
        // check in onBackPressed. Every item is reported as handled.
        if (id == android.R.id.home) {
           super.onBackPressed();
        }

        return true;
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Looks up the enum constant whose id matches the tapped menu item, so menu ids and
        // NavigationTarget ids must agree.
        currentTarget = ParsableUtilsKt.findByID(NavigationTarget.values(), id);

        switch (currentTarget){
            case HOME:
                // showHomeFragment leaves an already attached home fragment in place, so in that
                // case only the action bar is rebuilt.
                showHomeFragment();
                SkyEPGApplication.getApplication().trackEvent("OpenHomeFromMenu", "Tap", "VOD Tracking");
                setActionBarCustomView();
                break;

            case LIVE:
                liveTvFragment =  openFragmentByClass(LiveTvFragment.TAG,LiveTvFragment.class,"OpenWatchTVFromMenu");
                setupLiveTvActionBar();
                break;

            case ON_DEMAND:
                catchUpFragment =  openFragmentByClass(CatchUpFragment.TAG,CatchUpFragment.class,"OpenOnDemandFromMenu");

                setupCatchUpActionBar();

                break;

            case WATCHLIST:
                openFragmentByClass(WatchlistFragment.TAG, WatchlistFragment.class,"OpenOnDemandFromMenu");
                setupCatchUpActionBar();
                break;

            case DOWNLOADS:
                // A new instance (whose refresh timer starts at construction) is built only when none
                // is tagged yet. Delete mode is cleared so a reused fragment does not reopen
                // mid-delete.
                Fragment taggedDownloads = getSupportFragmentManager().findFragmentByTag("DownloadsFragment_drawer");
                DownloadsFragment downloadsFragment = openFragment("DownloadsFragment", taggedDownloads != null ? (DownloadsFragment) taggedDownloads : DownloadsFragment.Companion.createInstance(true),"OpenDownloadsFromMenu");
                downloadsFragment.clearDeleteMode();
                // The action bar is rebuilt on every visit, so the fragment's text and enable
                // callbacks are rebound to the freshly inflated delete button.
                setupDownloadsActionBar(downloadsFragment);
                break;



            case TV_GUIDE:
                SkyEPGApplication.getApplication().trackEvent("OpenTVGuideFromMenu", "Tap", "VOD Tracking");

                openFragmentByClass(EPGGridFragment.TAG, EPGGridFragment.class, "OpenTVGuideFromMenu");
                setupTvGuideActionBar();
                break;

            case SETTINGS:
                settingsFragment =  openFragmentByClass(SettingsFragment.TAG,SettingsFragment.class,"OpenSettingsFromMenu");
                setupSettingsActionBar();
                break;

            default:
                throw new RuntimeException("Navigation target was not handled: " + currentTarget.name());
        }

        Log.d("Navigation", "onNavigationItemSelected : " + currentTarget);

        // Recolours the titles so the newly chosen entry carries the tint colour.
        RefreshNavigationMenu();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Creates the fragment through its public no-argument constructor, and any reflection failure
     * is rethrown unchecked with the tag in the message. openFragment may drop this new instance
     * in favour of one already tagged.
     */
    private <T extends Fragment> T openFragmentByClass(String tag, Class<T> fClass, String analyticsEventItemName) {
        try {
            return openFragment(tag, fClass.newInstance(), analyticsEventItemName);
        } catch (Exception e) {
            throw new RuntimeException("Unable to instantiate fragment: " + tag, e);
        }
    }

    /**
     * Every drawer fragment is tagged tag + "_drawer" and reused while the manager still holds one
     * under that tag, so reopening returns that instance rather than the one passed in. Each open
     * replaces the container and pushes a back stack entry named by the plain tag. The returned
     * fragment is the one actually committed, which is why callers keep it.
     */
    private <T extends Fragment> T openFragment(String tag, T fragment, String analyticsEventItemName) {
        String drawerTag = tag + "_drawer";
        FragmentManager fm = getSupportFragmentManager();
        Fragment existing = fm.findFragmentByTag(drawerTag);
        if (existing != null) {
            //noinspection unchecked
            fragment = (T) existing;
        }
        SkyEPGApplication.getApplication().trackEvent(analyticsEventItemName, "Tap", "VOD Tracking");
        FragmentTransaction t = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, drawerTag);
        t.addToBackStack(tag);
        t.commit();
        return fragment;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer absorbs Back; only when it is closed does the back stack get popped.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("TestHomeFragment", "activity destroyed");
    }

    @Override
    public void onBackStackChanged() {
        Log.d("Navigation", "onBackStackChanged : >>>>> " + currentTarget);

        // The container's current fragment, read after the pop or push has been applied.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (f == null) return;

        String fragmentName = f.getClass().getSimpleName();

        // Matches by simple class name, so each TAG constant compared here must equal its class's
        // simple name for the branch to fire.
        if (HomeFragment.TAG.equals(fragmentName)) {
            currentTarget = NavigationTarget.HOME;
            setActionBarCustomView();
        } else if (LiveTvFragment.TAG.equals(fragmentName)) {
            currentTarget = NavigationTarget.LIVE;
            setupLiveTvActionBar();
        } else if (WatchlistFragment.TAG.equals(fragmentName)) {
            setupWatchlistActionBar();
            currentTarget = NavigationTarget.WATCHLIST;
        } else if (CatchUpFragment.TAG.equals(fragmentName)) {

            setupCatchUpActionBar();
            currentTarget = NavigationTarget.ON_DEMAND;
        } else {

            if (SettingsFragment.TAG.equals(fragmentName)) {
                currentTarget = NavigationTarget.SETTINGS;
                setupSettingsActionBar();
            }
            else {
                // Any other fragment, such as downloads or the TV guide, leaves currentTarget, the
                // checked item and the menu colours unchanged.
                return;
            }
        }

        // Keeps the drawer's checked item in step with Back navigation.
        navView.setCheckedItem(currentTarget.getId());
        RefreshNavigationMenu();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Read back in onCreate when the relaunching intent carries no navtarget.
        savedInstanceState.putSerializable("MenuItem", currentTarget);
        super.onSaveInstanceState(savedInstanceState);
        Log.v("TestHomeFragment", "Saving state " + currentTarget);

    }

    @Override
    public void onResume() {
        Log.v("DrawerActivity","onResume");
        // Reapplies the menu and dial colours from the current tint each time the activity
        // resumes.
        RefreshNavigationMenu();
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On home, the logo padding is recomputed on the bar that is already installed. Live TV
        // gets a freshly inflated bar, and other targets keep their current bar.
        if (this.currentTarget == NavigationTarget.HOME) {
            updateActionBar();
        } else if(this.currentTarget == NavigationTarget.LIVE) {
            setupLiveTvActionBar();
        }


        // Lets the drawer toggle adjust its icon to the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Inflates the home toolbar layout and then finishes it with updateActionBar. The order
     * matters, because updateActionBar works on whatever custom view is already installed.
     */
    @Override
    public void setActionBarCustomView() {
        setCustomActionBar(R.layout.custom_action_bar_home);

        updateActionBar();
    }

    @Override
    public void updateActionBar() {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        // Reads the installed custom view instead of inflating one, so setCustomActionBar must
        // already have run.
        customActionBarView =
                actionBar.getCustomView();

        ViewGroup.LayoutParams params = customActionBarView.getLayoutParams();
        params.height = ActionBar.LayoutParams.MATCH_PARENT;
        params.width = ActionBar.LayoutParams.MATCH_PARENT;
        customActionBarView.setLayoutParams(params);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        final ImageView logoImg =
                customActionBarView.findViewById(R.id.sky_logo);
        // Measured with no size limit to get its natural width, half of which becomes right
        // padding; for example, a 120 px logo gets 60 px on its right.
        logoImg.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int imgWidth = logoImg.getMeasuredWidth();

        int[] locationOnScreen = new int[2];

        customActionBarView.getLocationOnScreen(locationOnScreen);

        logoImg.setVisibility(View.VISIBLE);
        logoImg.setPadding(0,0,(int)(imgWidth/2),0);

        Utils.colorDrawablewithTintColor(this, logoImg.getDrawable());

        final ImageView searchImg = customActionBarView.findViewById(R.id.imageView_search);
        searchImg.setOnClickListener(VODHomeActivity::openSearchFromHome);

    }

    private static void openSearchFromHome(View view) {
        SearchActivity.push(view.getContext());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Any focus change, gained or lost, inflates a new home bar while home is the target.
        if(this.currentTarget == NavigationTarget.HOME) {
            setActionBarCustomView();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only shows the home fragment when the new intent has a navtarget extra; currentTarget
        // and the drawer are left as they are.
        parseNavigationTarget(intent);
    }

    /**
     * Returns the navtarget extra, or null when it is absent. When a target is present, it first
     * makes sure the home fragment is in the container, so home is the base that the target's
     * fragment replaces.
     */
    private NavigationTarget parseNavigationTarget(Intent intent) {
        NavigationTarget navigationTarget = (NavigationTarget) intent.getSerializableExtra("navtarget");

        if (navigationTarget != null) {
            showHomeFragment();
            return navigationTarget;
        }

        return null;
    }

    /**
     * The first call adds home without a back stack entry, which makes it the container's base.
     * Later calls act only when that instance has been replaced off screen: they restore it and
     * push a back stack entry. When home is already added, nothing is committed.
     */
    private void showHomeFragment() {
        Fragment ff = getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (ff == null) {
            ft.add(R.id.fragment_container, new HomeFragment(), HomeFragment.TAG)
                    .commit();
        } else if (!ff.isAdded()) {
            ft.replace(R.id.fragment_container, ff);
            ft.addToBackStack(HomeFragment.TAG).commit();
        }
    }


    private void setupLiveTvActionBar() {

        // Every setup method stops when there is no support action bar, since customActionBarView
        // would then still hold the previous layout.
        if(!setCustomActionBar(R.layout.custom_action_bar_live_tv)) return;

        final ImageView epgImg = customActionBarView.findViewById(R.id.imageView_epg);
        // The guide button navigates through an intent instead of opening the fragment here.
        epgImg.setOnClickListener(VODHomeActivity::openTvGuide);

        final ImageView searchImg = customActionBarView.findViewById(R.id.imageView_search);
        searchImg.setOnClickListener(VODHomeActivity::pushSearchFromLiveTv);
    }

    /**
     * Sends the TV guide target through getNavigationIntent with animation on.
     */
    private static void openTvGuide(View view) {
        navigateTo(view.getContext(), NavigationTarget.TV_GUIDE,true);
    }

    private static void pushSearchFromLiveTv(View view) {
        SearchActivity.push(view.getContext());
    }

    private void setupCatchUpActionBar() {

        if(!setCustomActionBar(R.layout.custom_action_bar_catchup)) return;

        final ImageView searchImg = customActionBarView.findViewById(R.id.imageView_search);
        searchImg.setVisibility(View.VISIBLE);
        searchImg.setOnClickListener(VODHomeActivity::pushVodSearch);
    }

    private static void pushVodSearch(View view) {
        SkyEPGApplication.getApplication().trackEvent("OnDemandSearch", "Tap", "VOD Tracking");
        VODSearchActivity.push(view.getContext());

    }

    private void setupTvGuideActionBar() {
        if(!setCustomActionBar(R.layout.custom_action_bar_tv_guide))return;

        final ImageView searchImg = customActionBarView.findViewById(R.id.imageView_search);
        searchImg.setVisibility(View.VISIBLE);
        searchImg.setOnClickListener(VODHomeActivity::pushSearchFromTvGuide);
    }

    private static void pushSearchFromTvGuide(View view) {
        SearchActivity.push(view.getContext());
    }

    private void setupDownloadsActionBar(DownloadsFragment downloadsFragment) {

        if(!setCustomActionBar(R.layout.custom_action_bar_downloads))return;

        final TextView deleteStateButton = customActionBarView.findViewById(R.id.textView_delete_state);
        deleteStateButton.setOnClickListener(view -> handleDeleteClick(downloadsFragment, view));
        // The fragment drives the delete button's label and enabled state through these lambdas.
        // They capture this particular TextView, which is why they are rebound whenever the
        // downloads bar is rebuilt.
        downloadsFragment.setDeleteStateButtonTextCallback(text -> setButtonText(deleteStateButton, text));
        downloadsFragment.setDeleteStateButtonEnableCallback(enabled -> setButtonEnabled(deleteStateButton, enabled));
    }

    private static void handleDeleteClick(DownloadsFragment fragment, View view) {
        fragment.onDeleteStateButtonClicked();
    }

    /**
     * Kotlin function types expect a Unit result, hence the explicit Unit.INSTANCE return.
     */
    private static Unit setButtonText(TextView button, String text) {
        button.setText(text);
        return Unit.INSTANCE;
    }

    /**
     * The Boolean is unboxed for setEnabled, so a null value would throw.
     */
    private static Unit setButtonEnabled(TextView button, Boolean enabled) {
        button.setEnabled(enabled);
        return Unit.INSTANCE;
    }

    /**
     * Reuses the catch-up layout, hiding its search icon and replacing the title with the
     * watchlist string.
     */
    private void setupWatchlistActionBar() {

        if(!setCustomActionBar(R.layout.custom_action_bar_catchup))return;

        ImageView searchImg = customActionBarView.findViewById(R.id.imageView_search);
        // INVISIBLE hides the icon but keeps its space in the layout.
        searchImg.setVisibility(View.INVISIBLE);

        TextView tx = customActionBarView.findViewById(R.id.textViewName);
        tx.setText(getResources().getString(R.string.nav_watchlist_text));
    }

    private void setupSettingsActionBar() {

        if(!setCustomActionBar(R.layout.custom_action_bar_settings)) return;

        final ImageView searchImg = customActionBarView.findViewById(R.id.imageView_search);
        // The icon is hidden but keeps its space, and its click handler is still attached.
        searchImg.setVisibility(View.INVISIBLE);
        searchImg.setOnClickListener(VODHomeActivity::onBackArrowClicked);
    }

    private static void onBackArrowClicked(View view) {
        SearchActivity.push(view.getContext());
    }


    /**
     * Inflates the layout with no parent and installs it as the action bar's custom view, hiding
     * the title. A view inflated without a parent has no layout params until setCustomView
     * attaches them, so they are read only after that call and then stretched to fill the bar.
     * Returns false, changing nothing, when there is no support action bar.
     */
    private boolean setCustomActionBar(int layoutId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return false;
        }

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        customActionBarView = LayoutInflater.from(this).inflate(layoutId, null);

        actionBar.setCustomView(customActionBarView);

        ViewGroup.LayoutParams params = customActionBarView.getLayoutParams();
        params.height = ActionBar.LayoutParams.MATCH_PARENT;
        params.width = ActionBar.LayoutParams.MATCH_PARENT;
        customActionBarView.setLayoutParams(params);
        return true;
    }

    @Override
    public void colorChanged() {
        // Recolours whichever fragment is in the container, matched by simple class name as in
        // onBackStackChanged.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (f == null) return;

        String fragmentName = f.getClass().getSimpleName();



        if (SettingsFragment.TAG.equals(fragmentName)) {
            ((SettingsFragment) f).colorChanged();
        } else if (LiveTvFragment.TAG.equals(fragmentName)) {

            // Live TV is reached through the stored field, which is set only when it was opened
            // from the drawer.
            if (liveTvFragment != null) {
                liveTvFragment.setupTriangles();
                liveTvFragment.fastScrollBar.colorChanged();
                liveTvFragment.homeEPG.colorChanged();
            }
        }

        if (SettingsFragment.TAG.equals(fragmentName)) {
            ((SettingsFragment) f).colorChanged();
        } else if (CatchUpFragment.TAG.equals(fragmentName)) {
            if(catchUpFragment !=null)catchUpFragment.colorChanged();
        } else if (HomeFragment.TAG.equals(fragmentName)) {
            // For home, the tinted part is the logo in the action bar, so the current custom view
            // needs to be the home layout for sky_logo to be found.
            final ImageView logoImg = customActionBarView.findViewById(R.id.sky_logo);
            Drawable drawable = logoImg.getDrawable();
            Utils.colorDrawablewithTintColor(this, drawable);
        }

        RefreshNavigationMenu();
    }

    /**
     * Resets every drawer title to snowwhite, then colours only the entry at currentTarget's
     * ordinal with the current tint. Each title is rebuilt from its plain text, so earlier spans
     * do not pile up. It also re-tints the header's top dial and the bottom dial image, and
     * navView must already be set.
     */
    public void RefreshNavigationMenu()
    {

        SpannableString s;
        ForegroundColorSpan foregroundColorSpan;
        MenuItem menuItem;

        for(int i=0;i<navView.getMenu().size();i++)
        {
            menuItem =  navView.getMenu().getItem(i);
            s= new SpannableString(menuItem.getTitle().toString());
            foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.snowwhite));
            s.setSpan(foregroundColorSpan, 0 , s.length(), 0);
            menuItem.setTitle(s);
        }

        menuItem = navView.getMenu().getItem(currentTarget.ordinal());


        s= new SpannableString(menuItem.getTitle().toString());
        foregroundColorSpan = new ForegroundColorSpan(TintedImageView.getCurrentTintColor());
        s.setSpan(foregroundColorSpan, 0 , s.length(), 0);
        menuItem.setTitle(s);


        ImageView topDial =  navView.getHeaderView(0).findViewById(R.id.imageViewTopDial);
        topDial.setImageDrawable(TintedImageView.tintDrawableWithCurrentTintColor(this, getResources().getDrawable(R.drawable.top_dial)));

        ImageView bottomDial =  findViewById(R.id.bottomdial);
        bottomDial.setImageDrawable(TintedImageView.tintDrawableWithCurrentTintColor(this, getResources().getDrawable(R.drawable.bottom_dial)));
    }

    /**
     * Builds an intent for PromoActivity rather than this activity, with CLEAR_TOP set. The
     * navtarget and navanim extras use the same keys this activity reads.
     */
    public static Intent getNavigationIntent(Context context, NavigationTarget navTarget, boolean animate) {
        Intent i = new Intent(context, PromoActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("navtarget", navTarget);
        i.putExtra("navanim",animate);
        return i;
    }

    /**
     * Starts the navigation intent from any context; the live TV guide button uses it.
     */
    public static void navigateTo(Context context, NavigationTarget navTarget, boolean animate) {
        context.startActivity(getNavigationIntent(context,navTarget, animate));
    }
}
