/*
 * Drives VOD playback end to end under Robolectric against the local backend. Each test signs in,
 * waits for the catalogue, opens a title's details screen, presses Play, and builds
 * VODPlayerActivity from the intent that screen started. The helpers stand in for the viewer.
 * loaded waits until the seek bar's max equals the item length in seconds, and watch advances
 * looper time with a real pause before the last second. drag and tap feed seek-bar and touch
 * input. Bookmarks, end slates, parental control and the stream limit are checked through the
 * screens, the local bookmark DAO and direct HTTP calls to the backend.
 */
package nz.co.solrovik.vod.playervod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import nz.co.solrovik.skyconrad.AppFlow;
import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.registration.LoginActivity;
import nz.co.solrovik.skyconrad.activities.settings.EnterParentalPinActivity;
import nz.co.solrovik.vod.auth.UserManager;
import nz.co.solrovik.vod.data.dao.BookmarkDao;
import nz.co.solrovik.vod.data.dao.ContentDao;
import nz.co.solrovik.vod.data.model.Bookmark;
import nz.co.solrovik.vod.ui.programdetails.ProgramDetailsActivity;

/** VOD playback as the signed-in viewer reaches it: Play or Resume on a title's details screen. */
@RunWith(RobolectricTestRunner.class)
public class VodPlaybackTest {

    /**
     * Started fresh before each test and shut down after it, so no server state carries between
     * tests.
     */
    private Backend backend;
    /**
     * The screen sign-in ends on. details pushes from it, so the details intent is queued on this
     * activity's shadow.
     */
    private LoginActivity from;

    @Before
    public void signIn() {
        backend = Backend.startForApp();
        from = AppFlow.signIn();
        // S2003 being in the local content store shows the catalogue has synced, which the details
        // screens need before they can show a title.
        AppFlow.idleUntil(() -> new ContentDao().viewById("S2003") != null);
    }

    @After
    public void stopBackend() {
        backend.shutdown();
    }

    /** The details screen of a title, opened with the intent its callers build. */
    private ProgramDetailsActivity details(String contentId) {
        ProgramDetailsActivity.push(from, contentId);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The activity is built from the very intent push started, so it gets the extras the app
        // itself sets.
        return Robolectric.buildActivity(ProgramDetailsActivity.class, intent).setup().get();
    }

    /** Presses Play (or Resume) on the details screen and opens the player it starts. */
    private static ActivityController<VODPlayerActivity> play(ProgramDetailsActivity screen) {
        screen.findViewById(R.id.playButton).performClick();
        return open(screen);
    }

    /** Opens the player the activity started. */
    private static ActivityController<VODPlayerActivity> open(Activity starter) {
        Intent intent = shadowOf(starter).getNextStartedActivity();
        // Fails early when nothing or some other screen was started, for example the parental PIN
        // screen.
        assertNotNull("no player started", intent);
        assertEquals(VODPlayerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VODPlayerActivity.class, intent).setup();
    }

    /** The seek bar of the player once its item is loaded: max is the item's duration in seconds. */
    private static SeekBar loaded(Activity player, int seconds) {
        // The max is set only once the item's duration is known. For M1002 it becomes 5160, which
        // is 86 minutes.
        AppFlow.idleUntil(() -> ((SeekBar) player.findViewById(R.id.vod_controller_seek_bar)).getMax() == seconds);
        return player.findViewById(R.id.vod_controller_seek_bar);
    }

    /**
     * Plays on for the seconds given. The player fragment passes on at most one time update per
     * 500 ms of wall-clock time, so the last second runs after a real pause.
     */
    private static void watch(int seconds) {
        // For watch(20), 19 s pass in looper time, then a real 510 ms pause clears the 500 ms
        // limit. The final idle second lets its time update reach the seek bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds - 1));
        try {
            Thread.sleep(510);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it. The last second is still run.
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A drag of the seek bar that ends at the second given. */
    private static void drag(SeekBar seekBar, int second) {
        seekBar.setProgress(second);
        // Calls the listener the player registered, as the end of a finger drag would, after
        // setting the new progress.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    /** A finger's tap at the middle of the view: it reaches the view only where the view is on the screen. */
    private static void tap(View view) {
        int[] at = new int[2];
        // Coordinates are taken in the window because both events are dispatched on the root view.
        // The root view routes them to whichever view is at that point.
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The release comes 50 ms after the press at the same spot, which makes a single tap.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playOnTheDetailsScreenStreamsTheTitleInThePlayer() {
        ProgramDetailsActivity screen = details("M1002");
        assertEquals("Watch now", text(screen, R.id.playButton));

        VODPlayerActivity player = play(screen).get();
        SeekBar seekBar = loaded(player, 5160);
        assertEquals("Paper Kites", text(player, R.id.title_tv));
        watch(20);
        // After 20 s of play, at least 19 whole seconds must show, which allows for the first
        // second's timing.
        assertTrue(seekBar.getProgress() >= 19);
    }

    @Test
    public void pausingSavesTheBookmarkAndResumeStartsFromIt() throws Exception {
        ProgramDetailsActivity screen = details("M1002");
        VODPlayerActivity player = play(screen).get();
        loaded(player, 5160);
        watch(40);
        player.findViewById(R.id.vod_controller_pause).performClick();

        Bookmark bookmark = AppFlow.await(() -> new BookmarkDao().getBookmarkByContentId("M1002"));
        // Bookmark times are in ms: 40 s of play puts the pause near 40000, and the range 39000 to
        // 42000 allows for timing. The duration 5160000 is the 5160 s item in ms.
        assertTrue(bookmark.getTime() >= 39000 && bookmark.getTime() <= 42000);
        assertEquals(5160000, bookmark.getDuration());
        // The local bookmark is not enough; the backend must also list one for M1002 before the
        // Resume check.
        AppFlow.idleUntil(() -> serverBookmarks().contains("\"subjectId\":\"M1002\""));
        AppFlow.idleUntil(() -> "Resume".equals(text(screen, R.id.playButton)));

        player.findViewById(R.id.vod_controller_close).performClick();
        assertTrue(player.isFinishing());

        // A second Play on the same details screen now resumes, and the position must reach the 39
        // s bookmark.
        SeekBar resumed = loaded(play(screen).get(), 5160);
        AppFlow.idleUntil(() -> resumed.getProgress() > 0);
        assertTrue(resumed.getProgress() >= 39);
    }

    @Test
    public void noBookmarkBeforeTenSecondsAndAResumeNearTheEndStartsBeforeTheEndWindow() {
        ProgramDetailsActivity screen = details("M1002");
        VODPlayerActivity player = play(screen).get();
        SeekBar seekBar = loaded(player, 5160);
        watch(5);
        player.findViewById(R.id.vod_controller_pause).performClick();
        watch(2);
        // After only 5 s of play, pausing leaves no bookmark in the local store.
        assertNull(new BookmarkDao().getBookmarkByContentId("M1002"));

        drag(seekBar, 5150);
        player.findViewById(R.id.vod_controller_play).performClick();
        // After the drag to 5150 and 2 s of play, the pause falls near 5152, 8 s before the 5160 s
        // end.
        watch(2);
        player.findViewById(R.id.vod_controller_pause).performClick();
        AppFlow.idleUntil(() -> "Resume".equals(text(screen, R.id.playButton)));
        player.findViewById(R.id.vod_controller_close).performClick();

        // 1% of 86 minutes: Resume starts 51 s before the end rather than 8 s
        SeekBar resumed = loaded(play(screen).get(), 5160);
        AppFlow.idleUntil(() -> resumed.getProgress() > 0);
        // 5160 − 51 = 5109. The range to 5111 allows a second or two of play before the check.
        assertTrue(resumed.getProgress() >= 5109 && resumed.getProgress() <= 5111);
    }

    /** The bookmarks the backend holds for the viewer, read with the viewer's MPX token. */
    private String serverBookmarks() {
        String token = UserManager.getInstance(RuntimeEnvironment.getApplication()).getMpxToken();
        // Basic auth with an empty user name and the MPX token as the password, base64 of ":" plus
        // the token.
        String basic = Base64.getEncoder().encodeToString((":" + token).getBytes(StandardCharsets.UTF_8));
        try (okhttp3.Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(backend.url() + "/mpx/bookmarks").header("Authorization", "Basic " + basic).build()).execute()) {
            return response.body().string();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The viewer's other device signs in and streams a title, holding one of the viewer's streams. */
    private void watchOnAnotherDevice(String deviceId) throws Exception {
        OkHttpClient client = new OkHttpClient();
        // Each call signs in under a distinct device id, so the backend counts it as a separate
        // device.
        String login = "{\"username\":\"viewer@example.com\",\"password\":\"harbour123\",\"deviceID\":\"" + deviceId + "\"}";
        // Signs in, trades the session for an MPX token for profile P1001, then requests M1002's
        // media as that device. A "lockId" in the reply shows a stream was taken.
        String session = call(client, new Request.Builder().url(backend.url() + "/auth/login")
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.get("application/json"), login)), "sessiontoken");
        String token = call(client, new Request.Builder().url(backend.url() + "/mpx/token?profileId=P1001&deviceId=" + deviceId)
                .header("Sky-X-Access-Token", session), "token");
        try (okhttp3.Response response = client.newCall(new Request.Builder()
                .url(backend.url() + "/mpx/vod/MEDIA-M1002?username=P1001&auth=" + token).build()).execute()) {
            assertTrue(response.body().string().contains("lockId"));
        }
    }

    private static String call(OkHttpClient client, Request.Builder request, String field) throws java.io.IOException {
        try (okhttp3.Response response = client.newCall(request.build()).execute()) {
            // Parses the reply as a JSON object and returns the named field as a string. A reply
            // without that field ends in an exception.
            return com.google.gson.JsonParser.parseString(response.body().string()).getAsJsonObject().get(field).getAsString();
        }
    }

    @Test
    public void theControlsPauseSkipSeekAndClose() {
        VODPlayerActivity player = play(details("M1002")).get();
        SeekBar seekBar = loaded(player, 5160);
        watch(10);
        int start = seekBar.getProgress();

        player.findViewById(R.id.vod_controller_forward).performClick();
        watch(2);
        // After a forward skip and 2 s of play, the bar must be at least 31 s past where it
        // started.
        assertTrue(seekBar.getProgress() >= start + 31);
        player.findViewById(R.id.vod_controller_rewind).performClick();
        watch(2);
        // Rewind from there, plus 2 s more play, must land 17 to 21 s past the start, a spread of
        // a couple of seconds either way for timing.
        assertTrue(seekBar.getProgress() >= start + 17 && seekBar.getProgress() <= start + 21);
        drag(seekBar, 3000);
        watch(2);
        // The drag to 3000 plus 2 s of play gives 3001 to 3003.
        assertTrue(seekBar.getProgress() >= 3001 && seekBar.getProgress() <= 3003);

        player.findViewById(R.id.vod_controller_pause).performClick();
        watch(5);
        int paused = seekBar.getProgress();
        watch(5);
        // While paused, 5 more seconds of play time must leave the position exactly where it was.
        assertEquals(paused, seekBar.getProgress());
        assertEquals(View.VISIBLE, player.findViewById(R.id.vod_controller_play).getVisibility());
        player.findViewById(R.id.vod_controller_play).performClick();
        watch(5);
        // 5 s of play after Play must move the bar at least 4 s, one second short to allow for
        // timing.
        assertTrue(seekBar.getProgress() >= paused + 4);

        player.findViewById(R.id.vod_controller_close).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void theEndSlateCountsDownToTheNextEpisodeAndAsksOnTheThird() {
        ActivityController<VODPlayerActivity> controller = play(details("S2002"));
        VODPlayerActivity player = controller.get();
        // 1% of 54 minutes: the slate shows 32 s before the end and counts down 15 s
        drag(loaded(player, 3240), 3200);
        watch(9);
        assertEquals(View.VISIBLE, player.findViewById(R.id.endSlateView).getVisibility());
        assertEquals("Next episode in 14 seconds", text(player, R.id.end_slate_count_down));
        // The subtitle text is cut down to what follows its last ": ", which must be the next
        // episode's name.
        assertEquals("High Water", text(player, R.id.end_slate_sub_title).replaceAll(".*: ", ""));
        watch(15);
        // Once the countdown has run out, the next episode's intent is delivered to the same
        // player activity as a new intent.
        controller.newIntent(shadowOf(player).getNextStartedActivity());

        // The second episode is 3180 s long. The drag to 3140 again starts 40 s from the end, and
        // 26 s covers the 9 s wait plus the 15 s countdown.
        drag(loaded(player, 3180), 3140);
        watch(26);
        controller.newIntent(shadowOf(player).getNextStartedActivity());

        // the third item of the chain asks instead of counting down
        drag(loaded(player, 3300), 3260);
        watch(9);
        assertEquals("Are you still watching? Press play to continue", text(player, R.id.end_slate_count_down));
        watch(15);
        // On the third item nothing is started when the countdown time runs out, because the slate
        // waits for the viewer.
        assertNull(shadowOf(player).getNextStartedActivity());
        player.findViewById(R.id.end_slate_cancel).performClick();
        assertEquals(View.GONE, player.findViewById(R.id.endSlateView).getVisibility());
        // After cancel, 20 s takes the item past its end. It must finish the player without
        // starting anything.
        watch(20);
        assertNull(shadowOf(player).getNextStartedActivity());
        assertTrue(player.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void onAnUprightPhoneTheEndSlateShowsBothButtonsAndPlayStartsTheNextEpisode() {
        VODPlayerActivity player = play(details("S2002")).get();
        drag(loaded(player, 3240), 3200);
        watch(9);
        // A width above zero shows the cancel button was laid out beside Play.
        assertTrue(player.findViewById(R.id.end_slate_cancel).getWidth() > 0);
        // A real tap rather than performClick, so the test also proves Play lies on the screen
        // where a finger could reach it.
        tap(player.findViewById(R.id.end_slate_play));
        Intent next = shadowOf(player).getNextStartedActivity();
        assertNotNull("Play started nothing", next);
        // The next episode is passed as a Media object under the CONTENT_TO_PLAY extra.
        assertEquals("E2002-2", ((Media) next.getSerializableExtra("CONTENT_TO_PLAY")).contentId);
    }

    @Test
    public void aRestrictedTitlePlaysOnlyAfterTheParentalPin() {
        UserManager users = UserManager.getInstance(RuntimeEnvironment.getApplication());
        // the viewer turns parental control on and allows up to PG (2); the title is M
        boolean[] done = new boolean[2];
        users.updateUserParentalCheck(true, (success, message) -> done[0] = success);
        // Each update is awaited before the next, so the level is set only once the parental check
        // is on.
        AppFlow.idleUntil(() -> done[0]);
        users.updateUserParentalLevel("2", (success, message) -> done[1] = success);
        AppFlow.idleUntil(() -> done[1]);

        ProgramDetailsActivity screen = details("S2002");
        screen.findViewById(R.id.playButton).performClick();
        Intent pin = shadowOf(screen).getNextStartedActivity();
        // With the restriction in force, Play starts the PIN screen rather than the player.
        assertEquals(EnterParentalPinActivity.class.getName(), pin.getComponent().getClassName());
        EnterParentalPinActivity pinScreen = Robolectric.buildActivity(EnterParentalPinActivity.class, pin).setup().get();
        ((EditText) pinScreen.findViewById(R.id.pinField)).setText("1234");

        // Entering the PIN is what lets the details screen go on to start the player. open checks
        // that a player was started from that screen, and loaded checks that it loads the 3240 s
        // item.
        loaded(open(screen).get(), 3240);
    }

    @Test
    public void aThirdStreamShowsTheConcurrencyErrorAndOkClosesThePlayer() throws Exception {
        // Two other devices each hold a stream, so the app's play is the viewer's third.
        watchOnAnotherDevice("a1b2c3d4e5f60001");
        watchOnAnotherDevice("a1b2c3d4e5f60002");

        VODPlayerActivity third = play(details("M1002")).get();
        // Waits for a dialog that has been created and is also showing, not just for one that was
        // built.
        AppFlow.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(third.getString(R.string.max_concurrency_reached), AppFlow.latestDialogMessage());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles so the button's handler can finish the player before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(third.isFinishing());
    }
}
