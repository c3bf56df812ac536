package nz.co.solrovik.skyconrad.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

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

/** The settings screens, opened as the settings list opens them, for the signed-in test viewer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private Backend backend;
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

    private <A extends Activity> A open(Class<A> screen, Runnable push) {
        push.run();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void parentalControlsListRatingsBehindThePinLock() {
        ParentalControlsActivity screen = open(ParentalControlsActivity.class, () -> ParentalControlsActivity.push(from));
        ListView list = screen.findViewById(R.id.parentalControlsListView);
        assertTrue(list.getAdapter().getCount() > 4);
        assertTrue(screen.findViewById(R.id.touchBlocker).isClickable());

        screen.findViewById(R.id.touchBlocker).performClick();
        Intent pin = shadowOf(screen).getNextStartedActivity();
        assertEquals(EnterParentalPinActivity.class.getName(), pin.getComponent().getClassName());
        shadowOf(screen).receiveResult(pin, Activity.RESULT_OK, new Intent());

        assertFalse(screen.findViewById(R.id.touchBlocker).isClickable());
    }

    @Test
    public void pinEntryLocksForTenMinutesAfterThreeWrongPinsAndPassesTheRightOne() {
        EnterParentalPinActivity screen = open(EnterParentalPinActivity.class,
                () -> EnterParentalPinActivity.push(from, true, false, false));
        EditText pin = screen.findViewById(R.id.pinField);
        assertEquals("Enter PIN", screen.getTitle().toString());

        pin.setText("9999");
        assertEquals(screen.getString(R.string.parental_pin_incorrect_msg), ((TextView) screen.findViewById(R.id.enterPinText)).getText().toString());
        pin.setText("8888");
        pin.setText("7777");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.failSplash).getVisibility());
        assertFalse(pin.isEnabled());
        assertNotNull(SettingSharedPrefData.loadParentalControlsIncorrectPinAccountLockedDate(screen));

        EnterParentalPinActivity again = open(EnterParentalPinActivity.class,
                () -> EnterParentalPinActivity.push(from, true, false, false));
        assertEquals(View.VISIBLE, again.findViewById(R.id.failSplash).getVisibility());

        Calendar elevenMinutesAgo = Calendar.getInstance();
        elevenMinutesAgo.add(Calendar.MINUTE, -11);
        SettingSharedPrefData.saveParentalControlsIncorrectPinAccountLockedDate(screen, elevenMinutesAgo);
        EnterParentalPinActivity unlocked = open(EnterParentalPinActivity.class,
                () -> EnterParentalPinActivity.push(from, true, false, false));
        ((EditText) unlocked.findViewById(R.id.pinField)).setText("1234");
        assertEquals(Activity.RESULT_OK, shadowOf(unlocked).getResultCode());
        assertTrue(unlocked.isFinishing());
    }

    @Test
    public void manageDevicesListsTheViewersDevicesFromTheServer() {
        ManageDevicesActivity screen = open(ManageDevicesActivity.class, () -> ManageDevicesActivity.push(from));
        ListView list = screen.findViewById(R.id.manageDevicesListView);

        AppFlow.idleUntil(() -> list.getAdapter().getCount() == 3);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Living room tablet", ((TextView) first.findViewById(R.id.deviceNameText)).getText().toString());
        assertEquals("Android tablet", ((TextView) first.findViewById(R.id.deviceDataText)).getText().toString());
    }

    @Test
    public void videoQualityStoresTheChoice() {
        VideoQualityActivity screen = open(VideoQualityActivity.class, () -> VideoQualityActivity.push(from));
        ListView list = screen.findViewById(R.id.videoQualityListView);
        android.view.ViewGroup row = (android.view.ViewGroup) list.getAdapter().getView(0, null, list);
        android.widget.ToggleButton toggle = (android.widget.ToggleButton) row.getChildAt(1);
        assertTrue(toggle.isChecked());

        toggle.setChecked(false);

        assertTrue(SettingSharedPrefData.loadIsLowQualityStream(screen));
    }

    @Test
    public void termsAreFetchedFromTheServerForViewing() {
        TermsAndConditionsActivity screen = open(TermsAndConditionsActivity.class, () -> TermsAndConditionsActivity.push(from, true, false));
        assertEquals(View.GONE, screen.findViewById(R.id.buttonContainer).getVisibility());

        AppFlow.idleUntil(() -> shadowOf((android.webkit.WebView) screen.findViewById(R.id.tncContainer)).getLastLoadData() != null);
        assertTrue(shadowOf((android.webkit.WebView) screen.findViewById(R.id.tncContainer)).getLastLoadData().data.length() > 0);
    }

    @Test
    public void faqAndFeedbackLoadTheirPages() {
        FAQActivity faq = open(FAQActivity.class, () -> FAQActivity.push(from));
        assertNotNull(shadowOf((android.webkit.WebView) faq.findViewById(R.id.faqContainer)).getLastLoadedUrl());

        FeedbackActivity feedback = open(FeedbackActivity.class, () -> FeedbackActivity.push(from));
        String url = shadowOf((android.webkit.WebView) feedback.findViewById(R.id.feedbackContainer)).getLastLoadedUrl();
        assertTrue(url, url.contains("viewer@example.com"));
    }
}
