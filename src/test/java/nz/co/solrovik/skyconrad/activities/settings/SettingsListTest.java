/*
 * Checks the settings list inside the VOD home for the signed-in test viewer, and the guest list
 * shown after signing out. Before each test a local backend starts, AppFlow.signIn signs in, the
 * home is built and its drawer's settings item triggered, and the ListView is awaited because it
 * appears after that action is handled. Rows are read by asking the adapter for a fresh view per
 * position and picking children by index, so the tests rely on the row layout: toggle at child 0,
 * title at 1, value at 2 and a button at 3. The home's controller is kept so a test can pause and
 * resume it to rebuild the list.
 */
package nz.co.solrovik.skyconrad.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.material.navigation.NavigationView;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;
import nz.co.solrovik.skyconrad.AppFlow;
import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.registration.LoginActivity;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SettingSharedPrefData;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.vod.auth.UserManager;
import nz.co.solrovik.vod.ui.home.VODHomeActivity;

/** The settings list, opened from the VOD home's drawer after the test viewer signs in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsListTest {

    private Backend backend;
    private LoginActivity from;
    /**
     * The controller is kept rather than the activity, so that pause and resume can be driven
     * later.
     */
    private ActivityController<VODHomeActivity> home;
    private ListView list;

    @Before
    public void openSettingsFromTheDrawer() {
        backend = Backend.startForApp();
        from = AppFlow.signIn();
        // Built from an intent made with the sign-in screen as the context.
        home = Robolectric.buildActivity(VODHomeActivity.class, new Intent(from, VODHomeActivity.class)).setup();
        ((NavigationView) home.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // The supplier returns null until the settings list view exists, so await keeps trying.
        list = AppFlow.await(() -> {
            View settings = home.get().findViewById(R.id.settingsListView);
            return settings == null ? null : (ListView) settings;
        });
    }

    @After
    public void stopBackend() {
        backend.shutdown();
    }

    private View row(int position) {
        // getView builds a new row each call rather than returning the one on screen; clicks on it
        // still reach the adapter's listeners.
        return list.getAdapter().getView(position, null, list);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Child 1 holds the title; trimmed, so rows with a blank title give an empty string.
            titles.add(((TextView) ((ViewGroup) row(i)).getChildAt(1)).getText().toString().trim());
        }
        return titles;
    }

    private ToggleButton pushToggle() {
        // The push toggle is the first child of the first row.
        return (ToggleButton) ((ViewGroup) row(0)).getChildAt(0);
    }

    @Test
    public void signedInListShowsEverySettingWithTheViewersState() {
        // Eleven rows when signed in, two of them with blank titles; positions 9 and 10 are the
        // rows other tests click.
        assertEquals(List.of("Push notifications", "Parental control", "Manage devices", "Video quality",
                "Terms and conditions", "Download settings", "Feedback", "", "FAQs", "Alex Tane", ""), titles());
        // Parental control shows Off and Video quality shows High for this viewer.
        assertEquals("Off", ((TextView) ((ViewGroup) row(1)).getChildAt(2)).getText().toString());
        assertEquals("High", ((TextView) ((ViewGroup) row(3)).getChildAt(2)).getText().toString());

        list.performItemClick(row(1), 1, 1);
        assertEquals(ParentalControlsActivity.class.getName(), AppFlow.startedClass(home.get()));
    }

    @Test
    public void guestListShowsPushFaqsTermsAndSignIn() {
        ((ViewGroup) row(9)).getChildAt(3).performClick();
        // Clicking child 3 of row 9 signs out; pausing and resuming makes the home rebuild the
        // list for a guest.
        home.pause().resume();

        // A guest gets four rows, the last asking them to sign in.
        assertEquals(List.of("Push notifications", "FAQs", "Terms and conditions",
                "To manage your settings, watch live TV and\nremote record shows, please Sign In"), titles());
        list.performItemClick(row(1), 1, 1);
        assertEquals(FAQActivity.class.getName(), AppFlow.startedClass(home.get()));
    }

    /** Whether a push with this alert is shown as a notification. */
    private static boolean shownWhenPushed(String alert) {
        // The alert is put in a bundle under the push library's alert key and handed to the push
        // manager as if received.
        Bundle push = new Bundle();
        push.putString("com.urbanairship.push.ALERT", alert);
        UAirship.shared().getPushManager().onPushReceived(new PushMessage(push));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each call uses a different alert, so a notification posted by an earlier call cannot
        // satisfy a later one.
        for (android.app.Notification shown : shadowOf(notifications).getAllNotifications()) {
            if (alert.equals(String.valueOf(shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pushNotificationsOffAndOnAreKeptAndHandedToPush() {
        // Push notifications start on for the signed-in viewer.
        assertTrue(pushToggle().isChecked());
        pushToggle().performClick();

        assertFalse(pushToggle().isChecked());
        assertFalse(SettingSharedPrefData.loadIsPushNotificationsEnabled(home.get()));
        // With the toggle off, both the stored flag and the push manager drop the incoming alert.
        assertFalse(shownWhenPushed("Kick-off in 5 minutes"));

        pushToggle().performClick();
        assertTrue(pushToggle().isChecked());
        assertTrue(SettingSharedPrefData.loadIsPushNotificationsEnabled(home.get()));
        assertTrue(shownWhenPushed("Kick-off in 1 minute"));
    }

    @Test
    public void changeAppColourCyclesTheTint() {
        int before = TintedImageView.getCurrentTintColor();
        // The stored tint index before the click, e.g. 5.
        int index = SettingSharedPrefData.loadTintColor(home.get());
        ((ViewGroup) row(10)).getChildAt(3).performClick();

        assertNotEquals(before, TintedImageView.getCurrentTintColor());
        // The index steps by one and wraps after six values, so 5 becomes 0 and 2 becomes 3.
        assertEquals((index + 1) % 6, SettingSharedPrefData.loadTintColor(home.get()));
        CharSequence drawerEntry = ((NavigationView) home.get().findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_settings).getTitle();
        // The settings entry in the drawer takes the new tint on its first character.
        assertEquals(TintedImageView.getCurrentTintColor(), ((Spanned) drawerEntry).getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
    }

    @Test
    public void versionTextShowsTheAppsVersion() {
        assertEquals("Version 2.10.1_371", ((TextView) home.get().findViewById(R.id.versionNumber)).getText().toString());
    }

    @Test
    public void feedbackAsksForAnEmailWhenTheViewerHasNone() {
        // Clearing the email makes Feedback ask for one before opening.
        UserManager.getInstance(home.get()).getUserData().email = null;
        list.performItemClick(row(6), 6, 6);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.emailText)).setText("someone@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The entered address reaches the feedback screen as the USER_EMAIL extra.
        Intent feedback = AppFlow.await(() -> shadowOf(home.get()).getNextStartedActivity());
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("someone@example.com", feedback.getStringExtra("USER_EMAIL"));
    }
}
