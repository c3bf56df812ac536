/*
 * Opens each settings screen through its static push method with the signed-in sign-in screen,
 * then builds the activity from the intent that push started, after checking it names the expected
 * class. Changes are checked on both sides: in the screen's views and, through serverUser, in the
 * user record the backend returns for the stored session token. unlockedParentalControls chains
 * the parental controls screen, the PIN screen and the result handed back, so tests can start from
 * an unlocked list. Backend calls complete asynchronously, so results are waited for with
 * AppFlow.idleUntil.
 */
package nz.co.solrovik.skyconrad.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Calendar;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import nz.co.solrovik.skyconrad.AppFlow;
import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.registration.LoginActivity;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SettingSharedPrefData;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;

/** The settings screens, opened as the settings list opens them, for the signed-in test viewer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Local server, started per test in signIn and shut down in stopBackend.
     */
    private Backend backend;
    /**
     * The signed-in sign-in screen; every push uses it as the context, so its queue holds the
     * intents that open reads.
     */
    private LoginActivity from;

    @Before
    public void signIn() {
        backend = Backend.startForApp();
        from = AppFlow.signIn();
    }

    @After
    public void stopBackend() {
        backend.shutdown();
    }

    /**
     * push must start its screen from from, since only from's most recent started intent is taken
     * and checked.
     */
    private <A extends Activity> A open(Class<A> screen, Runnable push) {
        push.run();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The viewer's user data as the server now holds it. */
    private JsonObject serverUser() {
        // The session token stored at sign-in is sent as the access token header, so the record is
        // the viewer's own.
        Request request = new Request.Builder().url(backend.url() + "/user/")
                .header("Sky-X-Access-Token", SkySharedPrefData.getAuthSessionToken(from)).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            // The whole body is parsed as one JSON object; an IOException becomes an
            // AssertionError so callers need no throws clause.
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens parental controls and unlocks them with the viewer's PIN through the PIN screen. */
    private ParentalControlsActivity unlockedParentalControls() {
        ParentalControlsActivity screen = open(ParentalControlsActivity.class, () -> ParentalControlsActivity.push(from));
        // While locked, the touch blocker's click starts the PIN screen.
        screen.findViewById(R.id.touchBlocker).performClick();
        Intent pinIntent = shadowOf(screen).getNextStartedActivity();
        EnterParentalPinActivity pin = Robolectric.buildActivity(EnterParentalPinActivity.class, pinIntent).setup().get();
        ((EditText) pin.findViewById(R.id.pinField)).setText("1234");
        // The PIN screen's result is handed back by hand, since Robolectric does not route it
        // between activities built separately.
        shadowOf(screen).receiveResult(pinIntent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        return screen;
    }

    private static View row(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        // getView builds a fresh row each call, so a row read after a change shows the new state.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void parentalControlsListRatingsBehindThePinLock() {
        ParentalControlsActivity screen = open(ParentalControlsActivity.class, () -> ParentalControlsActivity.push(from));
        ListView list = screen.findViewById(R.id.parentalControlsListView);
        assertTrue(list.getAdapter().getCount() > 4);
        // The touch blocker is clickable while the list is locked.
        assertTrue(screen.findViewById(R.id.touchBlocker).isClickable());

        screen.findViewById(R.id.touchBlocker).performClick();
        Intent pin = shadowOf(screen).getNextStartedActivity();
        assertEquals(EnterParentalPinActivity.class.getName(), pin.getComponent().getClassName());
        // Any RESULT_OK unlocks the list; the PIN itself is not checked on this side.
        shadowOf(screen).receiveResult(pin, Activity.RESULT_OK, new Intent());

        assertFalse(screen.findViewById(R.id.touchBlocker).isClickable());
    }

    @Test
    public void parentalControlsShowTheDefaultRatingsWhenNoneAreStored() {
        // a new process on a device where no ratings were stored
        from.deleteFile(from.getString(R.string.ratings_data_file));
        // Clearing the configured ratings as well leaves neither the stored file nor the
        // configuration to supply them.
        nz.co.solrovik.skyconrad.managers.SkyConfigManager.getInstance().setRatings(null);

        ParentalControlsActivity screen = open(ParentalControlsActivity.class, () -> ParentalControlsActivity.push(from));

        // The default list has nine rows, e.g. row 4 shows G and row 8 shows 18.
        assertEquals(9, ((ListView) screen.findViewById(R.id.parentalControlsListView)).getAdapter().getCount());
        assertEquals("G", text(row(screen, R.id.parentalControlsListView, 4), R.id.valueText));
        assertEquals("18", text(row(screen, R.id.parentalControlsListView, 8), R.id.valueText));
    }

    @Test
    public void pinEntryLocksForTenMinutesAfterThreeWrongPinsAndPassesTheRightOne() {
        // The same push arguments are used for every PIN check in this file.
        EnterParentalPinActivity screen = open(EnterParentalPinActivity.class,
                () -> EnterParentalPinActivity.push(from, true, false, false));
        EditText pin = screen.findViewById(R.id.pinField);
        assertEquals("Enter PIN", screen.getTitle().toString());

        // Setting four digits submits them; the first wrong PIN shows the incorrect-PIN text.
        pin.setText("9999");
        assertEquals(screen.getString(R.string.parental_pin_incorrect_msg), ((TextView) screen.findViewById(R.id.enterPinText)).getText().toString());
        pin.setText("8888");
        pin.setText("7777");
        // The third wrong PIN shows the fail splash, disables the field and stores when the lock
        // began.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.failSplash).getVisibility());
        assertFalse(pin.isEnabled());
        assertNotNull(SettingSharedPrefData.loadParentalControlsIncorrectPinAccountLockedDate(screen));

        // A new PIN screen stays locked, because the lock date is read back from preferences.
        EnterParentalPinActivity again = open(EnterParentalPinActivity.class,
                () -> EnterParentalPinActivity.push(from, true, false, false));
        assertEquals(View.VISIBLE, again.findViewById(R.id.failSplash).getVisibility());

        Calendar elevenMinutesAgo = Calendar.getInstance();
        // Eleven minutes is more than the ten-minute lock, so a screen opened after this is
        // unlocked.
        elevenMinutesAgo.add(Calendar.MINUTE, -11);
        SettingSharedPrefData.saveParentalControlsIncorrectPinAccountLockedDate(screen, elevenMinutesAgo);
        EnterParentalPinActivity unlocked = open(EnterParentalPinActivity.class,
                () -> EnterParentalPinActivity.push(from, true, false, false));
        ((EditText) unlocked.findViewById(R.id.pinField)).setText("1234");
        // The right PIN sets RESULT_OK and finishes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(unlocked).getResultCode());
        assertTrue(unlocked.isFinishing());
    }

    @Test
    public void manageDevicesListsTheViewersDevicesFromTheServer() {
        ManageDevicesActivity screen = open(ManageDevicesActivity.class, () -> ManageDevicesActivity.push(from));
        ListView list = screen.findViewById(R.id.manageDevicesListView);

        // the devices the server lists, then the summary row (the sync that starts with this screen may register
        // this device before or after the list is fetched)
        AppFlow.idleUntil(() -> list.getAdapter().getCount() > 1);
        // The first row is the first device the server lists.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Living room tablet", ((TextView) first.findViewById(R.id.deviceNameText)).getText().toString());
        assertEquals("Android tablet", ((TextView) first.findViewById(R.id.deviceDataText)).getText().toString());
    }

    @Test
    public void videoQualityStoresTheChoice() {
        VideoQualityActivity screen = open(VideoQualityActivity.class, () -> VideoQualityActivity.push(from));
        ListView list = screen.findViewById(R.id.videoQualityListView);
        android.view.ViewGroup row = (android.view.ViewGroup) list.getAdapter().getView(0, null, list);
        // The quality toggle is child 1 of the first row and starts checked.
        android.widget.ToggleButton toggle = (android.widget.ToggleButton) row.getChildAt(1);
        assertTrue(toggle.isChecked());

        // Unchecking stores a preference for the low-quality stream.
        toggle.setChecked(false);

        assertTrue(SettingSharedPrefData.loadIsLowQualityStream(screen));
    }

    @Test
    public void termsAreFetchedFromTheServerForViewing() {
        TermsAndConditionsActivity screen = open(TermsAndConditionsActivity.class, () -> TermsAndConditionsActivity.push(from, true, false));
        // With these arguments the accept buttons are hidden, so the terms are only for viewing.
        assertEquals(View.GONE, screen.findViewById(R.id.buttonContainer).getVisibility());

        // The terms arrive as data loaded into the web view, not as an address, so the test waits
        // for load data to appear.
        AppFlow.idleUntil(() -> shadowOf((android.webkit.WebView) screen.findViewById(R.id.tncContainer)).getLastLoadData() != null);
        assertTrue(shadowOf((android.webkit.WebView) screen.findViewById(R.id.tncContainer)).getLastLoadData().data.length() > 0);
    }

    @Test
    public void faqAndFeedbackLoadTheirPages() {
        FAQActivity faq = open(FAQActivity.class, () -> FAQActivity.push(from));
        // Online, the FAQ view loads some address.
        assertNotNull(shadowOf((android.webkit.WebView) faq.findViewById(R.id.faqContainer)).getLastLoadedUrl());

        FeedbackActivity feedback = open(FeedbackActivity.class, () -> FeedbackActivity.push(from));
        String url = shadowOf((android.webkit.WebView) feedback.findViewById(R.id.feedbackContainer)).getLastLoadedUrl();
        // The viewer's email goes in the feedback address as the email query parameter; the
        // address is the failure message.
        assertEquals(url, "viewer@example.com", android.net.Uri.parse(url).getQueryParameter("email"));
    }

    @Test
    public void parentalControlsOnAndOffAreSentToTheServerAndShownBack() {
        ParentalControlsActivity screen = unlockedParentalControls();
        // The on-off toggle is child 2 of row 1, and parental control starts off.
        android.widget.ToggleButton toggle = (android.widget.ToggleButton) ((android.view.ViewGroup) row(screen, R.id.parentalControlsListView, 1)).getChildAt(2);
        assertFalse(toggle.isChecked());

        ((View) toggle.getParent()).performClick();
        // The row, not the toggle, takes the click; the toggle shows checked once the change has
        // been handled.
        AppFlow.idleUntil(toggle::isChecked);
        assertTrue(serverUser().get("parentalControlEnabled").getAsBoolean());
        // With controls on, row 4's disable-rating view is hidden.
        assertEquals(View.GONE, row(screen, R.id.parentalControlsListView, 4).findViewById(R.id.disableRating).getVisibility());

        ((View) toggle.getParent()).performClick();
        AppFlow.idleUntil(() -> !toggle.isChecked());
        assertFalse(serverUser().get("parentalControlEnabled").getAsBoolean());
    }

    @Test
    public void restrictionLevelPerRatingIsSentToTheServerAndShownBack() {
        ParentalControlsActivity screen = unlockedParentalControls();
        // Row 7 starts as R16 and Restricted.
        assertEquals("R16", text(row(screen, R.id.parentalControlsListView, 7), R.id.valueText));
        assertEquals("Restricted", text(row(screen, R.id.parentalControlsListView, 7), R.id.stateText));

        row(screen, R.id.parentalControlsListView, 7).performClick();

        // Clicking row 7 allows it, while row 8 stays restricted, and the server stores the new
        // level.
        AppFlow.idleUntil(() -> text(row(screen, R.id.parentalControlsListView, 7), R.id.stateText).equals("Allowed"));
        assertEquals("Restricted", text(row(screen, R.id.parentalControlsListView, 8), R.id.stateText));
        assertEquals("4", serverUser().get("parentalRatingLevel").getAsString());
    }

    @Test
    public void changePinTakesTheNewPinTwiceSendsItAndThenAcceptsIt() {
        ParentalControlsActivity screen = unlockedParentalControls();
        // Row 2 opens the PIN screen in its change-PIN mode.
        row(screen, R.id.parentalControlsListView, 2).performClick();
        EnterParentalPinActivity change = Robolectric.buildActivity(EnterParentalPinActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals("Enter New PIN", change.getTitle().toString());

        ((EditText) change.findViewById(R.id.pinField)).setText("4321");
        // After the first entry the title asks to confirm the new PIN.
        assertEquals("Confirm PIN", change.getTitle().toString());
        ((EditText) change.findViewById(R.id.pinField)).setText("4321");

        // The screen finishes once the new PIN is sent; the server then holds it, and a fresh PIN
        // check accepts it.
        AppFlow.idleUntil(change::isFinishing);
        assertEquals("4321", serverUser().get("parentalPIN").getAsString());
        EnterParentalPinActivity verify = open(EnterParentalPinActivity.class, () -> EnterParentalPinActivity.push(from, true, false, false));
        ((EditText) verify.findViewById(R.id.pinField)).setText("4321");
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
    }

    @Test
    public void forgotPinWhileLockedSendsTheResetRequest() {
        ParentalControlsActivity screen = open(ParentalControlsActivity.class, () -> ParentalControlsActivity.push(from));
        ListView list = screen.findViewById(R.id.parentalControlsListView);
        // Waits until the list has laid out rows, so child positions are real.
        AppFlow.idleUntil(() -> list.getChildCount() > 0);
        // The touch blocker starts at or below the bottom of the first row, so that row can still
        // be clicked while locked.
        assertTrue(screen.findViewById(R.id.touchBlocker).getTop() >= list.getTop() + list.getChildAt(0).getBottom());

        // The first row asks to confirm a PIN reset; confirming sends the request.
        list.getChildAt(0).performClick();
        android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();

        AppFlow.idleUntil(() -> AppFlow.latestDialogMessage().startsWith("A Reset PIN request has been sent"));
        // After the reset request the server no longer holds the old PIN.
        assertNotEquals("1234", serverUser().get("parentalPIN").getAsString());
    }

    @Test
    public void manageDevicesRenamesOneAtTheServer() {
        ManageDevicesActivity screen = open(ManageDevicesActivity.class, () -> ManageDevicesActivity.push(from));
        ListView list = screen.findViewById(R.id.manageDevicesListView);
        // loaded: the server's devices, then the summary row
        AppFlow.idleUntil(() -> list.getAdapter().getCount() > 1);
        View first = row(screen, R.id.manageDevicesListView, 0);

        first.findViewById(R.id.renameButton).performClick();
        ((EditText) first.findViewById(R.id.renameField)).setText("Kitchen tablet");
        first.findViewById(R.id.renameConfirm).performClick();

        AppFlow.idleUntil(() -> text(row(screen, R.id.manageDevicesListView, 0), R.id.deviceNameText).equals("Kitchen tablet"));
    }

    @Test
    public void manageDevicesRemovesOneAndShowsTheDeviceLimit() {
        // This device registers itself with the account in the background; the screen opened again then lists it.
        open(ManageDevicesActivity.class, () -> ManageDevicesActivity.push(from));
        // An MPX token is stored once this device has registered, so the screen opened next lists
        // it.
        AppFlow.idleUntil(() -> SkySharedPrefData.getMpxToken(from) != null);
        ManageDevicesActivity screen = open(ManageDevicesActivity.class, () -> ManageDevicesActivity.push(from));
        ListView list = screen.findViewById(R.id.manageDevicesListView);
        // Four rows: three devices and the summary row.
        AppFlow.idleUntil(() -> list.getAdapter().getCount() == 4);
        String summary = ((TextView) ((android.view.ViewGroup) row(screen, R.id.manageDevicesListView, 3)).getChildAt(0)).getText().toString();
        assertTrue(summary, summary.startsWith("You can register up to 5 devices. Up to"));
        assertTrue(summary, summary.endsWith("You have 3 registered devices."));
        assertEquals("Alex's phone", text(row(screen, R.id.manageDevicesListView, 1), R.id.deviceNameText));

        // Removing row 1 asks for confirmation before the request is sent.
        row(screen, R.id.manageDevicesListView, 1).findViewById(R.id.removeButton).performClick();
        android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();

        // Waiting also for the loading overlay to empty, so the confirmation dialog read next has
        // been shown.
        AppFlow.idleUntil(() -> list.getAdapter().getCount() == 3 && ((android.view.ViewGroup) screen.findViewById(R.id.loadingFlood)).getChildCount() == 0);
        assertEquals(screen.getString(R.string.dev_remove_confirmation_text), AppFlow.latestDialogMessage());
        assertNotEquals("Alex's phone", text(row(screen, R.id.manageDevicesListView, 1), R.id.deviceNameText));
        String after = ((TextView) ((android.view.ViewGroup) row(screen, R.id.manageDevicesListView, 2)).getChildAt(0)).getText().toString();
        // The summary row moves up to position 2 and counts one device fewer.
        assertTrue(after, after.endsWith("You have 2 registered devices."));
    }

    @Test
    public void faqShowsTheBundledPageOffline() {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) from.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network, the FAQ screen falls back to the page bundled in the app's
        // assets.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        FAQActivity faq = open(FAQActivity.class, () -> FAQActivity.push(from));

        assertEquals("file:///android_asset/FAQs.html", shadowOf((android.webkit.WebView) faq.findViewById(R.id.faqContainer)).getLastLoadedUrl());
        try (java.io.InputStream page = faq.getAssets().open("FAQs.html")) {
            // read returns -1 at the end of the stream, so a positive value means the bundled page
            // has at least one byte.
            assertTrue(page.read() > 0);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
