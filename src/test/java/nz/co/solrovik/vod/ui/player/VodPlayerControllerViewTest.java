/*
 * Exercises VodPlayerControllerView in a real activity under Robolectric. It drives the view
 * through its setters, status changes and clicks, and reads back the seek bar, text fields and
 * visibilities. A recording listener appends one label per callback to the shared calls list, so
 * the whole list checks both which callbacks fired and their order. The second test feeds
 * synthetic touch pairs straight into one tap area and counts the double taps it reports.
 */
package nz.co.solrovik.vod.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nz.co.solrovik.skyconrad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The VOD player's controls: the seek bar in seconds, the status rules, the next-episode button
 * and the hide after six seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class VodPlayerControllerViewTest {

    /**
     * Listener appends here; JUnit makes a new test instance per method, so each test starts with
     * an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void theControllerCountsSecondsFollowsTheStatusAndHidesItself() {
        // setup() takes the activity through create, start and resume, so the controller gets
        // attached to a live window.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        VodPlayerControllerView controller = new VodPlayerControllerView(activity);
        activity.setContentView(controller);
        controller.setPlayerControllerListener(new Listener());

        // Times are in milliseconds: 125_000 gives a max of 125, and 61_500 gives progress 61, so
        // the half second is dropped, not rounded up. The labels are mm:ss, so 61 s reads "01:01"
        // and 125 s reads "02:05".
        controller.setDuration(125_000);
        controller.setTime(61_500);
        SeekBar seekBar = controller.getSeekBar();
        assertEquals(125, seekBar.getMax());
        assertEquals(61, seekBar.getProgress());
        assertEquals("01:01", ((TextView) controller.findViewById(R.id.vod_controller_time)).getText().toString());
        assertEquals("02:05", ((TextView) controller.findViewById(R.id.vod_controller_duration)).getText().toString());

        // while buffering neither seeking nor skipping is possible; playing offers pause
        controller.updateStatus(BasePlayerControllerView.PlayerStatus.BUFFERING);
        assertFalse(seekBar.isEnabled());
        assertFalse(controller.findViewById(R.id.vod_controller_forward).isEnabled());
        controller.updateStatus(BasePlayerControllerView.PlayerStatus.PLAY);
        assertTrue(seekBar.isEnabled());
        assertEquals(View.VISIBLE, controller.findViewById(R.id.vod_controller_pause).getVisibility());
        assertEquals(View.GONE, controller.findViewById(R.id.vod_controller_play).getVisibility());
        // The clicks come in this order so they match the first two entries of the expected list.
        controller.findViewById(R.id.vod_controller_pause).performClick();
        controller.findViewById(R.id.vod_controller_forward).performClick();

        View next = controller.findViewById(R.id.vod_controller_next_episode);
        assertEquals(View.GONE, next.getVisibility());
        // The button starts hidden; it is made available before the click that should add "next".
        controller.setIsNextEpAvailable(true);
        next.performClick();
        // The exact list also proves that setDuration, setTime and updateStatus sent nothing to
        // the listener.
        assertEquals(List.of("pause", "forward", "next"), calls);

        controller.hideController();
        controller.showController();
        // idleFor moves the paused main looper's clock and runs the delayed posts that fall due.
        // Visible at 5 s and gone by 7 s brackets the auto-hide from both sides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, controller.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, controller.getVisibility());
    }

    @Test
    public void aDoubleTapOnASideIsReportedOnce() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        VodPlayerControllerView controller = new VodPlayerControllerView(activity);
        activity.setContentView(controller);
        TappedView side = controller.findViewById(R.id.vod_controller_left_tap);
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals.
        int[] doubleTaps = new int[1];
        side.setOnTapListener(new OnTapListener() {
            @Override public void onSingleTapped() { }
            @Override public void onDoubleTapped() { doubleTaps[0]++; }
        });

        long now = SystemClock.uptimeMillis();
        // Two taps, each 50 ms long, with downs 150 ms apart, so the second down comes 100 ms
        // after the first up. Both land at (10, 10).
        for (long down : new long[] {now, now + 150}) {
            side.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
            side.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        // Exactly one report for the pair; single taps are ignored by this listener.
        assertEquals(1, doubleTaps[0]);
    }

    /**
     * An inner class, not static, so it can append to the test's calls list.
     */
    private class Listener implements VodControllerListener {
        @Override public void go2NextEpisode() { calls.add("next"); }
        @Override public void seekToPlayer(int progress) { calls.add("seek " + progress); }
        @Override public void rewind() { calls.add("rewind"); }
        @Override public void forward() { calls.add("forward"); }
        @Override public void play() { calls.add("play"); }
        @Override public void pause() { calls.add("pause"); }
        @Override public void close() { calls.add("close"); }
    }
}
