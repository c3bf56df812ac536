/*
 * Hosts the player full screen. The static push methods pack a Media into an intent and start this
 * activity, and onCreate hands that Media to one VodPlayerFragment kept under the tag
 * "playerFragment". When onNewIntent delivers a new intent, the activity counts consecutive
 * autoplays, resetting the count when the intent asks. It then swaps in a new fragment that
 * carries the count in its arguments. The window is marked secure, and in landscape the system
 * bars are hidden on every resume.
 */
package nz.co.solrovik.vod.playervod;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.vod.data.model.Content;
import nz.co.solrovik.vod.data.model.SubContent;

import timber.log.Timber;

public class VODPlayerActivity extends AppCompatActivity {

    private int autoplayCount = 0;

    private static final String ARG_KEY_CONTENT_TO_PLAY = "CONTENT_TO_PLAY";
    private static final String ARG_KEY_COUNT = "arg.autoplay.count";
    private static final String EXTRA_CLEAR_COUNTER = "extra.clear.counter";

    public static void push(final Context context, Content content, final String manifestUrl) {
        // For a single title the series id is empty and the episode is 0, so the detail label
        // holds at most the season part.
        Media media = new Media(content.getTitle(), content.getSeasonNumber(), content.getMediaId(), manifestUrl, content.getId(), "", 0, content.getRating());

        // Play video
        final Intent intent = new Intent(context, VODPlayerActivity.class);
        intent.putExtra(ARG_KEY_CONTENT_TO_PLAY, media);
        context.startActivity(intent);
    }

    public static void push(final Context context, @NonNull SubContent content, Content seriesContent, final String manifestUrl) {
        // This overload keeps the autoplay count running rather than clearing it.
        push(context, content, seriesContent, manifestUrl, false);
    }

    public static void push(final Context context, @NonNull SubContent content, Content seriesContent, final String manifestUrl, boolean clearCounter) {
        Media media = new Media(content.getSeriesTitle(), content.getSeasonNumber(), content.getMediaId(), manifestUrl, content.getId(),seriesContent.getId(), content.getEpisodeNumber(), content.getRating());

        // Play video
        final Intent intent = new Intent(context, VODPlayerActivity.class);
        intent.putExtra(ARG_KEY_CONTENT_TO_PLAY, media);
        intent.putExtra(EXTRA_CLEAR_COUNTER, clearCounter);
        context.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and keeps the window off non-secure displays and screen
        // recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.player_activity);

        FragmentManager fm = this.getSupportFragmentManager();
        // After recreation the fragment manager restores the existing fragment under this tag, so
        // a new one is added only on first creation. Either way the fragment gets the Media from
        // the launch intent.
        VodPlayerFragment fragment = (VodPlayerFragment) fm.findFragmentByTag("playerFragment");
        Media mediaToPlay = (Media) getIntent().getSerializableExtra(ARG_KEY_CONTENT_TO_PLAY);

        if (fragment == null) {
            fragment = new VodPlayerFragment();
            fm.beginTransaction().add(R.id.fragment_container, fragment, "playerFragment").commit();
            // commit() is asynchronous, so this call still runs before the new fragment is
            // attached.
            fragment.setData(mediaToPlay);
        } else {
            fragment.setData(mediaToPlay);
        }
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        Timber.d("onNewIntent");
        Media mediaToPlay = (Media) intent.getSerializableExtra(ARG_KEY_CONTENT_TO_PLAY);
        boolean clearCount = intent.getBooleanExtra(EXTRA_CLEAR_COUNTER, false);

        // Starting from 0, two intents without the flag give 1 and then 2; an intent with
        // EXTRA_CLEAR_COUNTER true sets the count back to 0.
        if(clearCount) {
            autoplayCount = 0;
        } else {
            autoplayCount ++;
        }

        // The old fragment is replaced by a new instance instead of being reused, so each item
        // starts from new fragment fields.
        VodPlayerFragment fragment = new VodPlayerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_COUNT, autoplayCount);
        fragment.setArguments(args);
        fragment.setData(mediaToPlay);
        this.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "playerFragment").commit();

    }

    private void hideSystemUi() {
        // This runs only in landscape. Immersive sticky lets the bars reappear briefly after a
        // swipe, then hides them again.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSystemUi();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every menu item is reported as handled, but only the home button acts, by behaving like
        // back.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
