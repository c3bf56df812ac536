/*
 * Shows the live TV screen: it sets the toolbar as the action bar with a tinted up arrow, and
 * hosts a single LiveTvFragment, tagged in fragment_container, that receives the launch intent's
 * extras as its arguments. On every start it inflates a fresh live-TV custom action bar, and on
 * each window focus change it binds that bar's guide and search buttons. When the app tint
 * changes, it recolours the fragment and the up arrow.
 */
package nz.co.solrovik.skyconrad.activities.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.SkyConradActivity;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.NotificationCenter;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.vod.fragments.LiveTvFragment;
import nz.co.solrovik.vod.ui.home.NavigationTarget;
import nz.co.solrovik.vod.ui.home.VODHomeActivity;

public class HomeActivity extends SkyConradActivity implements NotificationCenter.NotificationCenterObserver, TintedImageView.TintedImageViewCallback {

    private LiveTvFragment liveTvFragment;
    private View customActionBarView;

    /**
     * The channel number and open-playback flag become extras, which onCreate hands to the
     * fragment; CLEAR_TOP removes any activities stacked above an existing HomeActivity.
     */
    public static void push(Context context, String channelNumber, boolean openPlaybackViewIfOpen) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("extra.selected.channel", channelNumber);
        intent.putExtra("extra.is.open.playback", openPlaybackViewIfOpen);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get the actionBar
        ActionBar actionBar = getSupportActionBar();

        // Set custom Home up
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(Utils.colorBackArrow(this));

        SkyEPGApplication.getApplication().trackScreenView("Live TV Screen");

        if (findViewById(R.id.fragment_container) != null) {
            Log.d("TestHomeFragment", "fragment_container != null ..........................");

            // The tag lookup finds a fragment the manager has restored, so liveTvFragment is set
            // even on the early return below, which colorChanged relies on.
            liveTvFragment = (LiveTvFragment) getSupportFragmentManager().findFragmentByTag(LiveTvFragment.TAG);

            // After recreation the fragment manager restores the fragment itself; adding another
            // would give two copies.
            if (savedInstanceState != null) {
                return;
            }

            if (liveTvFragment == null) {
                liveTvFragment = LiveTvFragment.newInstance();

                // Get extro info related to channel ID
               Bundle args = getIntent().getExtras();
               liveTvFragment.setArguments(args);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.fragment_container, liveTvFragment, LiveTvFragment.TAG).commit();
                Log.d("TestHomeFragment", "Fragment Committed ..........................");
            }
        }
    }

    @Override
    public void onStart() {
        // This runs before super.onStart, so a new custom view replaces the old one on every start
        // and its buttons have to be bound again.
        setupCustomActionBar();
        super.onStart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The onWindowFocusChange is called when window is created and there should be the place
        // you get your view information instead of onCreate()
        bindActionBarButtons();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                break;
        }

        // Every item is reported as handled, not only Home.
        return true;
    }

    private void setupCustomActionBar() {
        // Get support action bar and set properties
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // Inflate your custom action bar layout
        customActionBarView = LayoutInflater.from(this).inflate(R.layout.custom_action_bar_live_tv, null);

        // Set the navigation bar view to the actionBar
        this.getSupportActionBar().setCustomView(customActionBarView);
        customActionBarView.getLayoutParams().height = ActionBar.LayoutParams.MATCH_PARENT;
        // Width is forced too, so the live-TV bar spans the whole action bar.
        customActionBarView.getLayoutParams().width = ActionBar.LayoutParams.MATCH_PARENT;
    }

    @Override
    public void colorChanged() {
        // liveTvFragment must be non-null here; it is null if fragment_container was not in the
        // layout.
        liveTvFragment.setupTriangles();
        liveTvFragment.homeEPG.colorChanged();

        // Update the colour of the back arrow in the actionBar
        getSupportActionBar().setHomeAsUpIndicator(Utils.colorBackArrow(this));

        SkyEPGApplication.getApplication().trackEvent("ChangeColor", "Tap", "VOD Tracking");
    }

    private void bindActionBarButtons() {
        customActionBarView = this.getSupportActionBar().getCustomView();
        customActionBarView.getLayoutParams().height = ActionBar.LayoutParams.MATCH_PARENT;

        // Get the screen width in pixels
        Display defaultDisplay = this.getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        defaultDisplay.getSize(screenSize);

        // Binding Code for epg
        //noinspection ConstantConditions
        InstrumentationCallbacks.setOnClickListenerCalled((ImageView) customActionBarView.findViewById(R.id.imageView_epg), HomeActivity::openTvGuide);

        // Binding Code for search
        //noinspection ConstantConditions
        InstrumentationCallbacks.setOnClickListenerCalled((ImageView) customActionBarView.findViewById(R.id.imageView_search), HomeActivity::onBackArrowClicked);
    }

    private static void openTvGuide(@NonNull View v) {
        // Static, so the handler uses the clicked view's context and holds no reference to this
        // activity.
        VODHomeActivity.navigateTo(v.getContext(), NavigationTarget.TV_GUIDE, true);
    }

    private static void onBackArrowClicked(@NonNull View backArrow) {
        SearchActivity.push(backArrow.getContext());
    }
}
