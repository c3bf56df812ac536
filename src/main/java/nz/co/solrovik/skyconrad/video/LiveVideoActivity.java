/*
 * Plays a live channel for an Event passed as an Intent extra, and puts a parental PIN check in
 * front of playback when the event needs one. The static launchers save the channel as last
 * watched and start this activity with the event and a flag saying whether the PIN was already
 * granted. onCreate and onNewIntent read those extras and either open the PIN screen for a result
 * or look up the channel's feed data and show or retune the player fragment. A successful PIN
 * result, and each event change reported by the fragment, goes back through pushStreamingContent,
 * so every playback takes the same launch path.
 */
package nz.co.solrovik.skyconrad.video;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.SkyConradActivity;
import nz.co.solrovik.skyconrad.activities.settings.EnterParentalPinActivity;
import nz.co.solrovik.skyconrad.managers.MPXFeedManager;
import nz.co.solrovik.skyconrad.managers.SCAManager;
import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.model.MPXChannelData;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SettingSharedPrefData;

public class LiveVideoActivity extends SkyConradActivity implements LivePlayerFragment.EventChangedListener {

    /**
     * Set from the shown event's channel; while it is still empty, nothing has played yet, and
     * onActivityResult uses that to decide whether to close the screen.
     */
    private String channelId;
    private MPXChannelData channelData;
    private LivePlayerFragment playerFragment;

    public static void push(Context context, Event event) {
        pushStreamingContent(context, event);
    }

    public static void pushStreamingContent(Context context, Event event) {
        pushStreamingContent(context, event, false);
    }

    /**
     * The last-watched channel is saved before any PIN check, so it is recorded even for an event
     * that then waits on the PIN screen.
     */
    public static void pushStreamingContent(Context context, Event event, boolean isParentalPinAuthorized) {
        SettingSharedPrefData.saveLastChannelWatchedId(context, event.channel);
        Intent intent = new Intent(context, LiveVideoActivity.class);
        intent.putExtra("event", (Parcelable) event);
        intent.putExtra("parental_granted", isParentalPinAuthorized);
        context.startActivity(intent);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On PIN success the returned event is launched again with the granted flag true, so
        // onCreate or onNewIntent skips the check; a null result Intent does nothing.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                pushStreamingContent(this, (Event) data.getParcelableExtra("event"), true);
            }
        } else if (TextUtils.isEmpty(channelId)) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window's content out of screenshots and screen recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        Event event = getIntent().getExtras().getParcelable("event");
        boolean isParentalPinAuthorized = getIntent().getBooleanExtra("parental_granted", false);
        SCAManager.getInstance().latestPlayingEvent = event;

        setContentView(R.layout.player_activity);
        applyFullScreen();

        SkyEPGApplication.getApplication().trackScreenView("Live Player Screen");

        // check if parental pin is needed for this event
        if (!isParentalPinAuthorized) {
            // Returning here leaves the layout with no player; the fragment is added only after
            // the PIN result comes back and relaunches with the granted flag.
            if (requestParentalPin(event))
                return;
        }

        showPlayerFragment(event);
    }

    private void showPlayerFragment(Event event) {
        channelId = event.channel;
        channelData = MPXFeedManager.getInstance(getApplication()).mMPXChannelDataDictionary.get(channelId);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looking the fragment up by tag reuses one the FragmentManager restored after recreation,
        // so a second player is not stacked into the container.
        playerFragment = (LivePlayerFragment) fragmentManager.findFragmentByTag("LivePlayerFragment");
        if (playerFragment == null) {
            playerFragment = LivePlayerFragment.newInstance(channelData);
            fragmentManager.beginTransaction().add(R.id.fragment_container, playerFragment, "LivePlayerFragment").commit();
        }
    }

    private boolean requestParentalPin(Event event) {
        if (Utils.eventRequiresParentalPin(getApplication(), event)) {
            Intent intent = EnterParentalPinActivity.getParentalPinActivityIntentWithEvent(this, event);
            // onActivityResult does not check the request code, so any result returned to this
            // activity is treated as a PIN answer.
            startActivityForResult(intent, 0);
            return true;
        } else {
            return false;
        }
    }

    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new event instead of the one the activity
        // was created with.
        setIntent(intent);

        if (intent != null) {
            Event event = intent.getParcelableExtra("event");
            boolean isParentalPinAuthorized = intent.getBooleanExtra("parental_granted", false);
            // channelId is updated before the PIN check, so cancelling the PIN for the new event
            // leaves channelId non-empty and the activity stays open.
            channelId = event.channel;
            channelData = MPXFeedManager.getInstance(getApplication()).mMPXChannelDataDictionary.get(channelId);

            if (!isParentalPinAuthorized) {
                if (requestParentalPin(event))
                    return;
            }
            SCAManager.getInstance().latestPlayingEvent = event;

            // An existing player is retuned in place; a fragment is created only when none was
            // shown yet, for example after the first event was held at the PIN screen.
            if (playerFragment != null)
                playerFragment.changeChannel(channelData);
            else
                showPlayerFragment(event);
        }
    }

    private void applyFullScreen() {
        // Only landscape hides the status and navigation bars; portrait keeps them. onResume calls
        // this again on each resume.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override public void onResume() {
        super.onResume();
        applyFullScreen();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }

        // Every menu item is reported as handled, not only the home button.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override public void onEventChanged(Event event) {
        // The granted flag is the inverse of whether the new event needs a PIN, so only events
        // that need one are routed through the PIN screen.
        pushStreamingContent(this, event, !Utils.eventRequiresParentalPin(this.getApplication(), event));
    }
}
