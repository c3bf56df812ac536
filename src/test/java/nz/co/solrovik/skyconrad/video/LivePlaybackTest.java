/*
 * Each test signs in through AppFlow against a fresh Backend, takes an event from the synced Realm
 * guide with onNow, and opens LiveVideoActivity through its push method and the intent that push
 * starts. The screen is then driven as a viewer would drive it, through tap, touch events or new
 * intents. Checks read the backend's call log and its count of held stream locks, always after
 * AppFlow.idleUntil has seen the pause button, because the stream is fetched asynchronously.
 * Shutting the backend down before opening makes the stream fail, which leads to the technical
 * error dialog.
 */
package nz.co.solrovik.skyconrad.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import com.adobe.mediacore.MediaPlayer;

import backend.Backend;
import nz.co.solrovik.skyconrad.AppFlow;
import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.registration.LoginActivity;
import nz.co.solrovik.skyconrad.activities.settings.EnterParentalPinActivity;
import nz.co.solrovik.skyconrad.managers.MPXFeedManager;
import nz.co.solrovik.skyconrad.managers.SCAManager;
import nz.co.solrovik.skyconrad.managers.SkyMasterManager;
import nz.co.solrovik.skyconrad.model.Channel;
import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.vod.auth.UserManager;
import nz.co.solrovik.vod.player.DefaultPlayerFragment;

/**
 * Live playback for the signed-in test viewer: the programme on air now, opened as the Live TV
 * home opens it (LiveVideoActivity.push with the event it takes from the synced guide), plays its
 * channel from the backend's stream behind a concurrency lock.
 */
@RunWith(RobolectricTestRunner.class)
public class LivePlaybackTest {

    private Backend backend;
    private LoginActivity from;

    @Before
    public void signIn() {
        backend = Backend.startForApp();
        // The signed-in LoginActivity is kept so it can start the player and act as the context
        // for the managers.
        from = AppFlow.signIn();
    }

    @After
    public void stopBackend() {
        backend.shutdown();
    }

    /** The channel's programme on air now, as the Live TV home takes it from the guide the sync stored. */
    private static Event onNow(String channel) {
        // The app's synchronised clock, in seconds, sets the 24-hour window read from Realm.
        int now = (int) (SkyMasterManager.getSynchronisedDateTime().getTimeInMillis() / 1000);
        return AppFlow.await(() -> {
            Event[] events = Utils.getEventsFromRealmModel(channel, now, now + 24 * 60 * 60);
            // AppFlow.await retries while this returns null: either the sync has stored nothing
            // yet, or the first event in the window starts after now, meaning nothing is on air.
            return events.length > 0 && events[0].start <= now ? events[0] : null;
        });
    }

    private ActivityController<LiveVideoActivity> open(Event event) {
        // push only starts an activity, so the started intent is taken from the shadow of from and
        // used to build the real screen, which setup takes through to resumed.
        LiveVideoActivity.push(from, event);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(LiveVideoActivity.class, intent).setup();
    }

    private static boolean playing(LiveVideoActivity screen) {
        View pause = screen.findViewById(R.id.live_pause_button);
        // A visible pause button is the sign of playback; when paused, the play button shows in
        // its place.
        return pause != null && pause.getVisibility() == View.VISIBLE;
    }

    private long count(String call) {
        // Counts the exact matches of one call in the backend's log, for example "GET
        // mpx/select/001".
        return backend.calls().stream().filter(call::equals).count();
    }

    /** Taps a control as a viewer does: the screen first when the controls have hidden themselves. */
    private static void tap(LiveVideoActivity screen, int control) {
        View controls = screen.findViewById(R.id.videoControlsView);
        // The controls hide themselves after a while, so a click on their parent brings them back
        // before the control is looked up.
        if (controls.getVisibility() != View.VISIBLE) {
            ((View) controls.getParent()).performClick();
        }
        View view = screen.findViewById(control);
        // The test fails instead of clicking a control that is hidden or disabled, so a control
        // the screen does not offer is caught.
        assertTrue("shown and enabled", view.isShown() && view.isEnabled());
        view.performClick();
    }

    @Test
    public void onNowPlaysTheChannel() {
        LiveVideoActivity screen = open(onNow("001")).get();

        AppFlow.idleUntil(() -> playing(screen));
        // The channel's stream is selected, the live playlist is fetched, and this one viewer
        // holds exactly one lock.
        assertTrue(backend.calls().contains("GET mpx/select/001"));
        assertTrue(backend.calls().contains("GET files/streams/live.m3u8"));
        assertEquals(1, backend.streamLocks());
    }

    @Test
    public void theLockIsRefreshedWhilePlayingAndReleasedOnClose() {
        ActivityController<LiveVideoActivity> player = open(onNow("001"));
        AppFlow.idleUntil(() -> playing(player.get()));

        // The lock asks for an update every 30 s, each carrying the sequence token of the one before (a
        // refused one would take the lock again): the clock is moved on by that interval, then each
        // update's answer is waited for.
        for (int update = 1; update <= 3; update++) {
            // Moving the main looper's clock on by 30 s makes the update timer fire without any
            // real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            // update changes on each pass, so the lambda captures this effectively final copy of
            // it.
            long sent = update;
            AppFlow.idleUntil(() -> count("GET concurrency/web/Concurrency/update") == sent
                    && ShadowLog.getLogsForTag("LiveStreamingDataSource").stream()
                            .filter(log -> log.msg.startsWith("Concurrency lock update achieved")).count() == sent);
        }
        // Three updates later, channel 001 has been selected only once.
        assertEquals("the lock is kept, not taken again", 1, count("GET mpx/select/001"));
        assertEquals(1, backend.streamLocks());

        tap(player.get(), R.id.live_close_button);
        assertTrue(player.get().isFinishing());
        // The rest of the lifecycle runs here; the lock count is then waited on, because the
        // release reaches the backend later.
        player.pause().stop().destroy();
        AppFlow.idleUntil(() -> backend.streamLocks() == 0);
    }

    @Test
    public void controlsPauseAndPlaySkipBackAndForwardToLiveAndGoToLive() {
        LiveVideoActivity screen = open(onNow("001")).get();
        AppFlow.idleUntil(() -> playing(screen));
        SeekBar window = screen.findViewById(R.id.live_seek_bar);

        tap(screen, R.id.live_pause_button);
        AppFlow.idleUntil(() -> screen.findViewById(R.id.live_play_button).getVisibility() == View.VISIBLE);
        tap(screen, R.id.live_play_button);
        AppFlow.idleUntil(() -> playing(screen));

        tap(screen, R.id.live_rewind_button);
        tap(screen, R.id.live_rewind_button);
        tap(screen, R.id.live_rewind_button);
        // Progress counts seconds, with live at 1800; three rewinds of 15 s leave it at 1755.
        assertEquals("45 s behind live", 1800 - 45, window.getProgress());
        tap(screen, R.id.live_forward_button);
        // Forward jumps 30 s: 1755 plus 30 is 1785, which is 15 s behind live.
        assertEquals(1800 - 15, window.getProgress());
        assertFalse("no 30 s left before live", screen.findViewById(R.id.live_forward_button).isEnabled());

        // After two rewinds, go-live returns the bar to 1800 whatever the position was.
        tap(screen, R.id.live_rewind_button);
        tap(screen, R.id.live_rewind_button);
        tap(screen, R.id.live_go_live_button);
        assertEquals(1800, window.getProgress());
    }

    @Test
    public void draggingTheSeekBarSeeksWithinTheLiveWindow() throws ReflectiveOperationException {
        LiveVideoActivity screen = open(onNow("001")).get();
        AppFlow.idleUntil(() -> playing(screen));
        // The viewer watches for a moment first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SeekBar window = screen.findViewById(R.id.live_seek_bar);
        View controls = screen.findViewById(R.id.videoControlsView);
        if (controls.getVisibility() != View.VISIBLE) {
            ((View) controls.getParent()).performClick();
        }

        // The viewer drags the thumb from live (the right end) back to a quarter of the window.
        int y = window.getHeight() / 2;
        // The track runs from the left padding to the right padding; with a width of 1000 and
        // padding of 20 on each side, live is at x 980 and a quarter is at 20 + 960 / 4 = 260.
        int live = window.getWidth() - window.getPaddingRight();
        int quarter = window.getPaddingLeft() + (live - window.getPaddingLeft()) / 4;
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, live, y, 0));
        // A move halfway between the down and up points, 100 ms after the down, makes the gesture
        // a drag.
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, (live + quarter) / 2, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, quarter, y, 0));

        // A quarter of 1800 is 450, and the delta of 10 absorbs pixel rounding.
        assertEquals(450, window.getProgress(), 10);
        assertTrue("behind live, forward is offered", screen.findViewById(R.id.live_forward_button).isEnabled());
        // The player the fragment made plays behind live now.
        Field field = DefaultPlayerFragment.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(screen.getSupportFragmentManager().findFragmentByTag("LivePlayerFragment"));
        long end = player.getPlaybackRange().getEnd();
        assertTrue("three quarters of the window behind live, past its start",
                end - player.getCurrentTime() > end / 2 && player.getCurrentTime() > 0);
    }

    @Test
    public void whenTheProgrammeEndsThePlayerTakesUpTheNextFromTheGuide() {
        Event next = onNow("001");
        // The viewer began watching the programme before it, which has ended since (the guide, synced from the
        // start of the device's day, need not hold it any more).
        Event ended = new Event("1", next.channel, "The programme before", "", "", "G", next.start - 3600, next.start, null);
        ActivityController<LiveVideoActivity> player = open(ended);
        AppFlow.idleUntil(() -> playing(player.get()));

        // The player checks the guide as it plays, and moves on to the programme on air.
        player.newIntent(AppFlow.await(() -> shadowOf(player.get()).getNextStartedActivity()));
        assertEquals(next.id, SCAManager.getInstance().latestPlayingEvent.id);
        // Moving to the next programme does not select the channel again.
        assertEquals("the stream plays on", 1, count("GET mpx/select/001"));
        assertTrue(playing(player.get()));
    }

    @Test
    public void aChannelPickedInThePlayersChannelPagerPlaysInPlace() {
        ActivityController<LiveVideoActivity> player = open(onNow("001"));
        AppFlow.idleUntil(() -> playing(player.get()));
        Fragment fragment = player.get().getSupportFragmentManager().findFragmentByTag("LivePlayerFragment");

        // The controls' channel pager: the viewer pages to Harbour Sport's row and taps its logo.
        onNow("003");
        Channel[] channels = SkyMasterManager.getInstance(from).getChannelsInChannelGroupFromDatabase(MPXFeedManager.getInstance(from).skyGOChannelGroup());
        // 003's position is searched in the feed's channel group as read from the table; getAsInt
        // fails the test if 003 is not there.
        int sport = IntStream.range(0, channels.length).filter(i -> "003".equals(channels[i].id)).findFirst().getAsInt();
        View controls = player.get().findViewById(R.id.videoControlsView);
        if (controls.getVisibility() != View.VISIBLE) {
            ((View) controls.getParent()).performClick();
        }
        RecyclerView pager = player.get().findViewById(R.id.epg_view_pager);
        pager.scrollToPosition(sport);
        // The view holder exists only once the scroll has laid it out, so await retries until it
        // does.
        View logo = AppFlow.await(() -> pager.findViewHolderForAdapterPosition(sport) == null ? null
                : pager.findViewHolderForAdapterPosition(sport).itemView.findViewById(R.id.channelImage));
        assertTrue(logo.isShown());
        logo.performClick();
        // The player is single-top: the channel comes to it as a new intent.
        player.newIntent(shadowOf(player.get()).getNextStartedActivity());

        // Waits for 003 to be selected and for a live playlist fetch that comes after that
        // selection, so the new stream was requested after the switch.
        AppFlow.idleUntil(() -> backend.calls().contains("GET mpx/select/003")
                && backend.calls().lastIndexOf("GET files/streams/live.m3u8") > backend.calls().indexOf("GET mpx/select/003"));
        AppFlow.idleUntil(() -> playing(player.get()));
        // 001 was unlocked and one lock remains, the lock for 003.
        assertTrue("the first channel's lock is released", backend.calls().contains("GET concurrency/web/Concurrency/unlock"));
        assertEquals(1, backend.streamLocks());
        // The same fragment instance means the channel switched in place, without a new player
        // fragment.
        assertSame(fragment, player.get().getSupportFragmentManager().findFragmentByTag("LivePlayerFragment"));

        // the platform recreates the screen from its current intent: the channel picked last
        assertEquals("003", ((Event) player.get().getIntent().getParcelableExtra("event")).channel);
    }

    @Test
    public void aRestrictedRatingAsksForTheParentalPinBeforePlaying() {
        // The viewer allows up to PG; the channel's evening and night programmes are rated M.
        UserManager users = UserManager.getInstance(from);
        // One flag per server save, so the parental check is saved before the level is set.
        boolean[] saved = new boolean[2];
        users.updateUserParentalCheck(true, (success, message) -> saved[0] = success);
        AppFlow.idleUntil(() -> saved[0]);
        users.updateUserParentalLevel("2", (success, message) -> saved[1] = success);
        AppFlow.idleUntil(() -> saved[1]);
        int now = (int) (SkyMasterManager.getSynchronisedDateTime().getTimeInMillis() / 1000);
        // Picks the first M-rated event in channel 001's next 24 hours of guide.
        Event rated = AppFlow.await(() -> Arrays.stream(Utils.getEventsFromRealmModel("001", now, now + 24 * 60 * 60))
                .filter(event -> "M".equals(event.rating)).findFirst().orElse(null));

        ActivityController<LiveVideoActivity> player = open(rated);
        // Opening the event goes straight to the PIN screen, and nothing is requested from the
        // stream before it.
        Intent pin = shadowOf(player.get()).getNextStartedActivity();
        assertEquals(EnterParentalPinActivity.class.getName(), pin.getComponent().getClassName());
        assertFalse("nothing is asked for before the PIN", backend.calls().contains("GET mpx/select/001"));

        EnterParentalPinActivity pinScreen = Robolectric.buildActivity(EnterParentalPinActivity.class, pin).setup().get();
        ((EditText) pinScreen.findViewById(R.id.pinField)).setText("1234");
        // The PIN screen's result is handed back to the player as the platform would hand it; the
        // intent the player then starts is fed back to it as a new intent.
        shadowOf(player.get()).receiveResult(pin, shadowOf(pinScreen).getResultCode(), shadowOf(pinScreen).getResultIntent());
        player.newIntent(shadowOf(player.get()).getNextStartedActivity());

        AppFlow.idleUntil(() -> playing(player.get()));
        assertTrue(backend.calls().contains("GET mpx/select/001"));
    }

    @Test
    public void aStreamThatCannotBeHadShowsTheTechnicalErrorDialog() {
        Event event = onNow("001");
        // The backend is shut down after the event was taken and before the screen opens, so the
        // stream cannot be fetched.
        backend.shutdown();
        ActivityController<LiveVideoActivity> player = open(event);

        // The dialog fragment is added asynchronously, so await retries until it exists, and then
        // the test waits for its dialog to show.
        DialogFragment dialog = AppFlow.await(() -> (DialogFragment) player.get().getSupportFragmentManager().findFragmentByTag("dialog_fragment"));
        AppFlow.idleUntil(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        assertEquals(player.get().getString(R.string.title_tech_error),
                ((TextView) dialog.getDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button closes the screen.
        AppFlow.idleUntil(() -> player.get().isFinishing());
    }
}
