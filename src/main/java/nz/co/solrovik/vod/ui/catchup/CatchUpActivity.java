/*
 * Hosts the catch-up screen. onCreate installs the toolbar as the action bar, swaps its title for
 * a custom view with a search icon and shows a tinted back arrow. On a fresh start it also adds a
 * CatchUpFragment opened at the tab index from the launch intent. start() is the way in and puts
 * that index under CatchUpFragment.TAB_INDEX. Tapping the search icon records a tracking event and
 * opens the search screen.
 */
package nz.co.solrovik.vod.ui.catchup;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.vod.ui.search.VODSearchActivity;

public class CatchUpActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catch_up);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // These calls act on the toolbar installed just above, so they must follow
        // setSupportActionBar.
        setupActionBarView();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(Utils.colorBackArrow(this));

        // On re-creation the fragment manager restores the existing CatchUpFragment, so adding one
        // here would stack a second copy in the container.
        if (savedInstanceState != null) {
            return;
        }

        // A missing extra falls back to 0, which is the TV shows tab.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, CatchUpFragment.newInstance(getIntent().getIntExtra(CatchUpFragment.TAB_INDEX, 0)))
                .commit();
    }

    /**
     * Every item is reported as handled, which stops further dispatch; only the home arrow does
     * anything, acting as back.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The up indicator is set again so the arrow is redrawn with the tint current at the time
        // of the change.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(Utils.colorBackArrow(this));
    }

    public static void start(AppCompatActivity appCompatActivity, int tabIndex) {
        Intent settingsIntnet = new Intent(appCompatActivity, CatchUpActivity.class);
        settingsIntnet.putExtra(CatchUpFragment.TAB_INDEX, tabIndex);
        appCompatActivity.startActivity(settingsIntnet);
    }

    private void setupActionBarView() {
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        View view = LayoutInflater.from(this).inflate(R.layout.custom_action_bar_catchup, null);
        getSupportActionBar().setCustomView(view);

        // To make the custom view fill the toolbar
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;

        ImageView searchView = view.findViewById(R.id.imageView_search);
        searchView.setVisibility(View.VISIBLE);
        // The click goes through the instrumentation wrapper, which registers openSearch as the
        // icon's listener.
        InstrumentationCallbacks.setOnClickListenerCalled(searchView, CatchUpActivity::openSearch);
    }

    private static void openSearch(View v) {
        SkyEPGApplication.getApplication().trackEvent("OnDemandSearch", "Tap", "VOD Tracking");
        VODSearchActivity.push(v.getContext());
    }
}
