/*
 * Robolectric tests that open the signed-in live TV screens and check what they show against the
 * event store behind them. Before each test, signIn starts a backend, signs in, loads the channel
 * group's channels and waits for events six days ahead; after each test, stopBackend shuts the
 * backend down. Each test pushes its screen from the login activity, builds that activity from the
 * intent the push started, and then waits on AppFlow until views or stored rows appear. Expected
 * titles and times are read from EpgDao in whole epoch seconds and compared with labels found by
 * walking the view tree. The find, onAt, text, topRowChannel, rowTakingAReminder and remindFromRow
 * helpers do the shared lookups.
 */
package nz.co.solrovik.skyconrad.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import nz.co.solrovik.skyconrad.AppFlow;
import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.SkyConradActivity;
import nz.co.solrovik.skyconrad.activities.registration.LoginActivity;
import nz.co.solrovik.skyconrad.features.start.ui.view.PromoActivity;
import nz.co.solrovik.skyconrad.managers.MPXFeedManager;
import nz.co.solrovik.skyconrad.managers.SkyConfigManager;
import nz.co.solrovik.skyconrad.managers.SkyMasterManager;
import nz.co.solrovik.skyconrad.model.Channel;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.EPGGridFragment;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.cells.EPGGridChannelCell;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;
import nz.co.solrovik.skyconrad.video.LiveVideoActivity;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.skyconrad.views.home.HomeEventCellView;
import nz.co.solrovik.skyconrad.views.home.HomeHorizontalScrollerView;
import nz.co.solrovik.vod.data.dao.EpgDao;
import nz.co.solrovik.vod.data.model.Event;
import nz.co.solrovik.vod.ui.home.NavigationTarget;
import nz.co.solrovik.vod.ui.home.VODHomeActivity;

/**
 * The live TV screens for the signed-in viewer, opened as the app opens them, with the week of
 * events that the EPG sync (started when the signed-in app resumes) keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTvScreensTest {

    /**
     * Started fresh in signIn and shut down in stopBackend, so no test sees another test's
     * backend.
     */
    private Backend backend;
    /**
     * Each test pushes its screen from this activity and then reads the pushed intent with
     * shadowOf(from).getNextStartedActivity(), so each push has to be read before the next push.
     */
    private LoginActivity from;
    /**
     * Tests index 0, 1 and the last entry, so signIn asserts that there are at least two channels.
     */
    private Channel[] channels;
    /**
     * Kept in seconds to match the int event times that EpgDao takes and returns; for example,
     * 12,345,678 ms becomes 12,345 s.
     */
    private int now;

    @Before
    public void signIn() {
        // The backend starts before sign-in so that it is in place for the whole test.
        backend = Backend.startForApp();
        from = AppFlow.signIn();
        // Read from the database after sign-in, so the channel list is the one the signed-in app
        // stores.
        channels = SkyMasterManager.getInstance(from).getChannelsInChannelGroupFromDatabase(MPXFeedManager.getInstance(from).skyGOChannelGroup());
        assertTrue(channels.length > 1);
        // The wait that follows asks for an event at now + 518,400 s (six days) on the last
        // channel, so a week of events is there before any test runs.
        now = (int) (System.currentTimeMillis() / 1000);
        // The sync stores the guide's week of events.
        AppFlow.idleUntil(() -> !new EpgDao().getEventsBetweenDates(now + 6 * 86400, now + 6 * 86400, channels[channels.length - 1].id).isEmpty());
    }

    @After
    public void stopBackend() {
        // Runs after every test, including failed ones.
        backend.shutdown();
    }

    /**
     * Walks the tree depth-first and in child order, so get(0) on the result is the first matching
     * view in layout order. isShown is false when the view or any ancestor is hidden or detached,
     * so views in a hidden subtree are walked but not added. The result is the same list that was
     * passed in, which is why callers pass a new ArrayList each time.
     */
    private static <V extends View> List<V> find(View view, Class<V> type, List<V> into) {
        if (type.isInstance(view) && view.isShown()) {
            into.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, into);
            }
        }
        return into;
    }

    /**
     * Asks the DAO for the single instant time (start equal to end) and takes the first event it
     * returns; an empty result throws IndexOutOfBoundsException.
     */
    private String onAt(String channelId, int time) {
        return new EpgDao().getEventsBetweenDates(time, time, channelId).get(0).getTitle();
    }

    /**
     * Throws if the id is missing or is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void liveTvHomeShowsNowAndNextOfTheChosenChannel() {
        // The HomeActivity is built from the intent this push started, not launched by
        // Robolectric.
        HomeActivity.push(from, channels[1].id, false);
        // setup() takes the activity through create, start and resume.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // The bar's white guide and search icons show on it.
        assertTrue(Color.luminance(((ColorDrawable) home.findViewById(R.id.toolbar).getBackground()).getColor()) < 0.5f);

        // The chosen channel's row: what is on now, then what comes next.
        Event onNow = new EpgDao().getEventsBetweenDates(now, now, channels[1].id).get(0);
        // The rows fill in after resume, so the test waits until a shown row exists.
        AppFlow.idleUntil(() -> !find(home.findViewById(R.id.homeEPG), HomeHorizontalScrollerView.class, new ArrayList<>()).isEmpty());
        // The first row in layout order is the chosen channel's row.
        HomeHorizontalScrollerView row = find(home.findViewById(R.id.homeEPG), HomeHorizontalScrollerView.class, new ArrayList<>()).get(0);
        // Its first shown card is the programme on air.
        HomeEventCellView card = find(row, HomeEventCellView.class, new ArrayList<>()).get(0);
        // The label is compared by a case-insensitive prefix, so extra trailing text or a
        // different case on the card still passes.
        assertTrue(text(card, R.id.titleLabel).toUpperCase().startsWith(onNow.getTitle().toUpperCase()));
        RecyclerView cards = row.findViewById(R.id.horizontalScrollView);
        // Position 1 is the programme after the current one; after the scroll it becomes the first
        // shown card.
        cards.scrollToPosition(1);
        // Looked up at the second the current programme ends.
        String next = onAt(channels[1].id, onNow.getEnd()).toUpperCase();
        // The cards are found again because the scroll rebinds the views.
        AppFlow.idleUntil(() -> text(find(row, HomeEventCellView.class, new ArrayList<>()).get(0), R.id.titleLabel).toUpperCase().startsWith(next));

        // A corner triangle moves the app to the next tint.
        int tint = TintedImageView.getCurrentTintColor();
        home.findViewById(R.id.topTriangle).performClick();
        // getCurrentTintColor is static, so the check compares the app-wide tint before and after
        // the tap.
        assertNotEquals(tint, TintedImageView.getCurrentTintColor());

        // The tips button shows the tips overlay.
        home.findViewById(R.id.tipsButton).performClick();
        // The overlay appears after the tap, not on the same call, so the test waits for it.
        AppFlow.idleUntil(() -> home.findViewById(R.id.tipsImageContainer).getVisibility() == View.VISIBLE);
    }

    /** The channel of the Live TV home's top row, by its first card. */
    private static String topRowChannel(HomeActivity home) {
        // Searches the whole home guide; the first card in layout order belongs to the top row.
        List<HomeEventCellView> cards = find(home.findViewById(R.id.homeEPG), HomeEventCellView.class, new ArrayList<>());
        // Returns null while no card is shown yet, so predicates like channels[1].id.equals(...)
        // can be polled before the guide loads.
        return cards.isEmpty() ? null : cards.get(0).getEvent().channel;
    }

    @Test
    public void fastScrollBarDraggedToItsEndBringsUpTheLastChannel() {
        HomeActivity.push(from, channels[1].id, false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // The drag only proves something once the top row starts on channel 1.
        AppFlow.idleUntil(() -> channels[1].id.equals(topRowChannel(home)));

        // The viewer drags the bar's arrow down to the bottom and lets go.
        View bar = home.findViewById(R.id.fastScrollBar);
        // Drags down the horizontal middle of the bar.
        float x = bar.getWidth() / 2f;
        // All four events share this down time; their event times step 0, 100, 200 and 600 ms
        // after it.
        long down = SystemClock.uptimeMillis();
        // Arguments are downTime, eventTime, action, x, y and metaState; the press lands 10 px
        // below the bar's top.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x, bar.getHeight() / 2f, 0));
        // getHeight() - 1 keeps y inside the bar while reaching its bottom edge.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_MOVE, x, bar.getHeight() - 1, 0));
        // The release is 400 ms after the last move, at the same point.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, x, bar.getHeight() - 1, 0));

        // The bar snaps to the last channel and the guide follows it.
        AppFlow.idleUntil(() -> channels[channels.length - 1].id.equals(topRowChannel(home)));
    }

    @Test
    public void aReminderSetOnTheLiveTvHomeShowsTheProgrammeWhenDueAndOpensTheApp() throws Exception {
        // The channel id "001" is also the one the later series test picks.
        HomeActivity.push(from, "001", false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // Waits until the top row is channel 001 before reading its cards.
        AppFlow.idleUntil(() -> "001".equals(topRowChannel(home)));

        // The row's third programme, half an hour away at least: a reminder 15 minutes before it.
        int next = new EpgDao().getEventsBetweenDates(now, now, "001").get(0).getEnd() + 1;
        // Steps one second past each end in turn: if the current programme ends at 1,000, the
        // query at 1,001 finds the second programme, and one second past its end finds the third.
        String third = onAt("001", new EpgDao().getEventsBetweenDates(next, next, "001").get(0).getEnd() + 1);
        // The first shown row is channel 001's row, as checked above.
        HomeHorizontalScrollerView row = find(home.findViewById(R.id.homeEPG), HomeHorizontalScrollerView.class, new ArrayList<>()).get(0);
        ((RecyclerView) row.findViewById(R.id.horizontalScrollView)).scrollToPosition(2);
        // await keeps asking until a shown card carries the third programme's title, then returns
        // that card.
        HomeEventCellView card = AppFlow.await(() -> find(row, HomeEventCellView.class, new ArrayList<>()).stream()
                .filter(c -> c.getEvent().title.equals(third)).findFirst().orElse(null));
        card.findViewById(R.id.alertButton).performClick();
        // The picker is the latest dialog opened by the alert button.
        ShadowDialog.getLatestDialog().findViewById(R.id.midReminder).performClick();

        // When it falls due, the notification names the programme and opens the app.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // Sends the scheduled PendingIntent at once, so the test does not wait for the alarm time.
        alarm.operation.send();
        // The notification is looked up by the event id parsed as an int.
        Notification notification = AppFlow.await(() -> shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Integer.parseInt(card.getEvent().id)));
        assertEquals(third, notification.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens the app through PromoActivity.
        notification.contentIntent.send();
        assertEquals(PromoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** The first row of the list with a reminder icon for a programme more than an hour away. */
    private View rowTakingAReminder(ListView list) {
        // getChildCount counts only the rows on screen, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a reminder icon, such as day headers, are skipped.
            View time = list.getChildAt(i).findViewById(R.id.timeImage);
            // The icon's tag holds the row's event; its start must be past now + 3,600 s, so with
            // now at 10,000 the start must be after 13,600.
            if (time != null && ((nz.co.solrovik.skyconrad.model.Event) time.getTag()).start > now + 3600) {
                return list.getChildAt(i);
            }
        }
        // Returning null lets AppFlow.await keep waiting while the list is still loading.
        return null;
    }

    /** Taps the row's reminder icon: the picker shows over the screen, and 15 minutes before is stored. */
    private void remindFromRow(View row, SkyConradActivity screen) {
        row.findViewById(R.id.timeImage).performClick();
        // The picker is shown inside the same activity, so it is found through screen rather than
        // through a dialog.
        assertTrue("the picker shows", screen.findViewById(R.id.midReminder).isShown());
        screen.findViewById(R.id.midReminder).performClick();
        // The stored alert is keyed by the event id from the icon's tag and the 15-minute offset.
        assertTrue(SkySharedPrefData.alertExists(screen, ((nz.co.solrovik.skyconrad.model.Event) row.findViewById(R.id.timeImage).getTag()).id, 15));
    }

    @Test
    public void theReminderPickerShowsOverAScheduleRowAndASearchResult() {
        // Channel 0's schedule is pushed and built the same way as the home screen.
        SingleChannelActivity.push(from, channels[0]);
        SingleChannelActivity schedule = Robolectric.buildActivity(SingleChannelActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        remindFromRow(AppFlow.await(() -> rowTakingAReminder(schedule.findViewById(R.id.programList))), schedule);

        SearchActivity.push(from);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        EditText field = search.findViewById(R.id.searchField);
        // The search term has to return at least one result starting more than an hour ahead, or
        // the await never ends.
        field.setText("Harbour Morning");
        // An Enter key-down on the field starts the search.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        remindFromRow(AppFlow.await(() -> rowTakingAReminder(search.findViewById(R.id.searchList))), search);
    }

    @Test
    public void aSearchResultOnNowPlaysItsChannel() {
        // Picks the first subscribed channel in array order; get() throws if none is subscribed.
        Channel subscribed = Arrays.stream(channels).filter(c -> SkyConfigManager.isSubscribedToEventChannel(c.id, from)).findFirst().get();
        // This event is the VOD data model's Event, while search rows are tagged with the app
        // model's Event, so the two are matched by id.
        Event onNow = new EpgDao().getEventsBetweenDates(now, now, subscribed.id).get(0);
        SearchActivity.push(from);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        EditText field = search.findViewById(R.id.searchField);
        ListView results = search.findViewById(R.id.searchList);
        field.setText(onNow.getTitle());
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        // Its result says it is on now and can be played; a tap there plays it.
        TextView play = AppFlow.await(() -> {
            // Only the rows on screen are checked.
            for (int i = 0; i < results.getChildCount(); i++) {
                TextView cta = results.getChildAt(i).findViewById(R.id.onNowTitle);
                // Only a row whose on-now label is tagged with the chosen event is taken.
                if (cta != null && cta.getTag() instanceof nz.co.solrovik.skyconrad.model.Event
                        && ((nz.co.solrovik.skyconrad.model.Event) cta.getTag()).id.equals(onNow.getId())) {
                    return cta;
                }
            }
            return null;
        });
        // The label must read as the play call to action.
        assertEquals(search.getString(R.string.onnowplay), play.getText().toString());
        play.performClick();
        Intent player = shadowOf(search).getNextStartedActivity();
        assertEquals(LiveVideoActivity.class.getName(), player.getComponent().getClassName());
        // The player receives the event as the parcelable extra "event".
        assertEquals(onNow.getId(), ((nz.co.solrovik.skyconrad.model.Event) player.getParcelableExtra("event")).id);
    }

    @Test
    public void tvGuideLaysOutTheWeekAndOpensAChannel() {
        // The guide icons of the live screens go through the splash to the VOD home's guide.
        VODHomeActivity.navigateTo(from, NavigationTarget.TV_GUIDE, true);
        // The splash is built from the pushed intent; followSplash returns the intent it goes on
        // to, which opens the VOD home.
        Intent toHome = AppFlow.followSplash(Robolectric.buildActivity(PromoActivity.class, shadowOf(from).getNextStartedActivity()).setup().get());
        VODHomeActivity home = Robolectric.buildActivity(VODHomeActivity.class, toHome).setup().get();
        // The guide counts as shown once the fragment tagged EPGGridFragment.TAG + "_drawer" is
        // attached.
        AppFlow.idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag(EPGGridFragment.TAG + "_drawer") != null);
        RecyclerView grid = home.findViewById(R.id.recyclerView);

        // Scrolled to now: the first channel's programme on air is in view, by its channel's logo.
        String onNow = onAt(channels[0].id, now);
        // Only shown views with id mainTextView count, so a programme title that is off screen
        // does not match.
        AppFlow.idleUntil(() -> {
            for (TextView title : find(grid, TextView.class, new ArrayList<>())) {
                if (title.getId() == R.id.mainTextView && title.getText().toString().equals(onNow)) {
                    return true;
                }
            }
            return false;
        });
        RecyclerView dates = home.findViewById(R.id.dateSlider);
        // At least seven days can be picked, one for each day of the stored week.
        assertTrue(dates.getAdapter().getItemCount() >= 7);

        // A tap on a channel's logo opens its schedule.
        EPGGridChannelCell cell = find(grid, EPGGridChannelCell.class, new ArrayList<>()).get(0);
        // The tap goes to the overlay button on top of the logo.
        View logo = cell.findViewById(R.id.overlayButton);
        long down = SystemClock.uptimeMillis();
        // A real down and up pair 50 ms apart at (5, 5) goes through the view's touch handling
        // instead of performClick.
        logo.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        logo.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // The schedule may start after the tap returns, so the test waits for the intent.
        Intent schedule = AppFlow.await(() -> shadowOf(home).getNextStartedActivity());
        assertEquals(SingleChannelActivity.class.getName(), schedule.getComponent().getClassName());
        // The pushed channel's name must match the tapped logo's content description.
        assertEquals(cell.findViewById(R.id.imageView).getContentDescription(), ((Channel) schedule.getSerializableExtra("channel")).name);
    }

    @Test
    public void channelScheduleGroupsTheWeekAndRecordsRemindsAndShares() {
        SingleChannelActivity.push(from, channels[0]);
        SingleChannelActivity screen = Robolectric.buildActivity(SingleChannelActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // The title shows the channel name in upper case.
        assertEquals(channels[0].name.toUpperCase(), ((TextView) screen.findViewById(R.id.channelTitle)).getText().toString());

        // Today's group starts with what is on now; the later days follow under their headers.
        ListView list = screen.findViewById(R.id.programList);
        // Position 0 is today's header, so position 1 is the programme on now.
        assertEquals(onAt(channels[0].id, now), text(list.getAdapter().getView(1, null, list), R.id.eventTitle));
        List<String> headers = new ArrayList<>();
        int tomorrow = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // View type 0 marks a day header; its text is the first child of the inflated header
            // view.
            if (list.getAdapter().getItemViewType(i) == 0) {
                headers.add(((TextView) ((ViewGroup) list.getAdapter().getView(i, null, list)).getChildAt(0)).getText().toString());
                // Records the index of the second header: with headers at 0 and 9, tomorrow is 9.
                tomorrow = headers.size() == 2 ? i : tomorrow;
            }
        }
        // Eight day groups are expected in all.
        assertEquals(8, headers.size());
        assertEquals("TOMORROW", headers.get(1));

        // A tap on tomorrow's third programme, of a series, opens the detail panel.
        int position = tomorrow + 3;
        // setSelection settles later, so the test waits until that item is the first visible one
        // and getChildAt(0) is its row.
        list.setSelection(position);
        AppFlow.idleUntil(() -> list.getFirstVisiblePosition() == position);
        View row = list.getChildAt(0);
        // The row's position is passed both as the position and as the id.
        list.performItemClick(row, position, position);
        // The detail panel counts as open when the eventFragment's view is visible.
        AppFlow.idleUntil(() -> screen.getSupportFragmentManager().findFragmentById(R.id.eventFragment).getView().getVisibility() == View.VISIBLE);
        screen.onBackPressed();

        // A reminder 15 minutes before it.
        row.findViewById(R.id.timeImage).performClick();
        // The same held row is used for each step, since its position was fixed above.
        screen.findViewById(R.id.midReminder).performClick();
        assertTrue(SkySharedPrefData.alertExists(screen, ((nz.co.solrovik.skyconrad.model.Event) row.findViewById(R.id.timeImage).getTag()).id, 15));
        // Setting the reminder also schedules an alarm.
        assertNotNull(shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        screen.onBackPressed();

        // Record asks whether to record the series; the series goes to the viewer's decoder.
        row.findViewById(R.id.recordButton).performClick();
        // Picks the first item of the record dialog's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Recording succeeds when the success text shows as the latest toast.
        AppFlow.idleUntil(() -> screen.getString(R.string.record_success).equals(ShadowToast.getTextOfLatestToast()));

        // Share offers the programme to other apps.
        row.findViewById(R.id.shareImage).performClick();
        // Share starts a chooser intent, not a particular app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void onlyAProgrammeOfASeriesAsksWhetherToRecordTheSeries() {
        // get() throws NoSuchElementException if channel 001 is not in the group.
        Channel channel = Arrays.stream(channels).filter(c -> "001".equals(c.id)).findFirst().get();
        SingleChannelActivity.push(from, channel);
        SingleChannelActivity screen = Robolectric.buildActivity(SingleChannelActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.programList);
        View lateTalk = null;
        View quizIsland = null;
        // Walks from the last item to the first and overwrites on each match, so each variable
        // ends on the earliest row with that title: rows 40 and 5 both titled Late Talk leave row
        // 5.
        for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
            // getView with a null convertView inflates a new row that is not attached to the list,
            // and its buttons can still be clicked.
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.eventTitle);
            // Header rows have no eventTitle and are skipped.
            lateTalk = title != null && title.getText().toString().equals("Late Talk") ? row : lateTalk;
            quizIsland = title != null && title.getText().toString().equals("Quiz Island") ? row : quizIsland;
        }

        // Late Talk, of no series, records at once.
        lateTalk.findViewById(R.id.recordButton).performClick();
        AppFlow.idleUntil(() -> screen.getString(R.string.record_success).equals(ShadowToast.getTextOfLatestToast()));
        // No alert dialog means no series question was asked.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Quiz Island, of a series, asks first.
        quizIsland.findViewById(R.id.recordButton).performClick();
        // The series question is an alert dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void scheduleTakesNoReminderForWhatIsOnAndOffersTheSubscriptionForALockedChannel() {
        Channel locked = null;
        for (Channel channel : channels) {
            // Keeps the last channel, in array order, that has no subscription.
            locked = SkyConfigManager.isSubscribedToEventChannel(channel.id, from) ? locked : channel;
        }
        SingleChannelActivity.push(from, locked);
        SingleChannelActivity screen = Robolectric.buildActivity(SingleChannelActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // A locked channel shows the lock icon.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lockIcon).getVisibility());

        // The programme on now: its reminder is off.
        ListView list = screen.findViewById(R.id.programList);
        // Child 0 is today's header, so child 1 is the programme on now.
        View onNow = list.getChildAt(1);
        // performClick returns false when no click listener runs, so the on-now icon takes no
        // reminder.
        assertFalse(onNow.findViewById(R.id.timeImage).performClick());

        // Record gives the subscription message and records nothing.
        onNow.findViewById(R.id.recordButton).performClick();
        // The subscription message is an alert dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // No toast at all means the success toast never appeared.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void epgSyncKeepsEachChannelsWeekOnceInTimeOrder() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        // Integer division drops the milliseconds that the three set() calls leave in place, which
        // gives local midnight in seconds.
        int today = (int) (midnight.getTimeInMillis() / 1000);
        for (Channel channel : channels) {
            // Reads seven days minus one second (604,799 s) from midnight, and copies the result
            // so it can be sorted.
            List<Event> week = new ArrayList<>(new EpgDao().getEventsBetweenDates(today, today + 7 * 86400 - 1, channel.id));
            // Subtracting the two int start times cannot overflow for times in the same week.
            week.sort((a, b) -> a.getStart() - b.getStart());
            for (int day = 0; day < 7; day++) {
                int dayStart = today + day * 86400;
                // Each of the seven days needs at least one programme that starts within it.
                assertTrue(channel.id + " day " + day, week.stream().anyMatch(e -> e.getStart() >= dayStart && e.getStart() < dayStart + 86400));
            }
            for (int i = 1; i < week.size(); i++) {
                // Each programme must end no later than the next one starts; a stored duplicate
                // would overlap and fail, while 10:00–11:00 followed by 11:00–12:00 passes.
                assertTrue(week.get(i).getTitle(), week.get(i - 1).getEnd() <= week.get(i).getStart());
            }
        }
    }

    @Test
    public void searchPagesMatchesSortsThemEndsAShortListAndSaysWhenThereAreNone() {
        SearchActivity.push(from);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        EditText field = search.findViewById(R.id.searchField);
        ListView results = search.findViewById(R.id.searchList);

        field.setText("the");
        // An Enter key-down starts the search.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // A first page of 20 and the footer.
        AppFlow.idleUntil(() -> results.getAdapter().getCount() == 21);

        // Scrolling to the footer brings the next page.
        results.setSelection(20);
        // Selecting the footer at index 20 loads the second page: 40 results plus the footer.
        AppFlow.idleUntil(() -> results.getAdapter().getCount() == 41);

        // Sorting by title reloads from the first page.
        ((Spinner) search.findViewById(R.id.spinner_toolbar)).setSelection(2);
        // Spinner index 2 sorts by title and starts again with one page plus the footer.
        AppFlow.idleUntil(() -> results.getAdapter().getCount() == 21);
        List<String> titles = new ArrayList<>();
        // Only the 20 result rows are read; the footer at index 20 is left out.
        for (int i = 0; i < 20; i++) {
            titles.add(text(results.getAdapter().getView(i, null, results), R.id.eventTitle));
        }
        List<String> sorted = new ArrayList<>(titles);
        // The result order must match a case-insensitive sort of the same titles.
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, titles);

        // A page shorter than 20 is the last.
        field.setText("news");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // A short page gives between 2 and 20 items: 1 to 19 results plus the end row.
        AppFlow.idleUntil(() -> results.getAdapter().getCount() > 1 && results.getAdapter().getCount() < 21);
        int count = results.getAdapter().getCount();
        // The last item is the end-of-results row, not a footer that loads more.
        assertEquals("End of results", text(results.getAdapter().getView(count - 1, null, results), R.id.noResultsText));
        results.setSelection(count - 1);
        // Scrolling to the end row loads no further page, so the count stays the same.
        AppFlow.idleUntil(() -> results.getLastVisiblePosition() == count - 1);
        assertEquals(count, results.getAdapter().getCount());

        field.setText("zzyzx");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // A search with no matches leaves a single item of view type 2.
        AppFlow.idleUntil(() -> results.getAdapter().getCount() == 1 && results.getAdapter().getItemViewType(0) == 2);
        // That item shows the no-results text.
        assertEquals(search.getString(R.string.search_no_results), text(results.getAdapter().getView(0, null, results), R.id.noResultsText));
    }
}
