/*
 * Drives the sign-in screen and the registration screens it leads to through Robolectric, against
 * a local backend that is started before each test and shut down after it. Each test builds
 * LoginActivity from the intent AppFlow.startApp returns, fills its fields and clicks, then checks
 * the next started activity, the latest dialog message or what was stored in preferences. Later
 * screens are not launched by the framework: each one is built by hand from the intent the
 * previous screen started, which is how linkingSteps and awaitScreen chain the reseller,
 * date-of-birth and linking steps. Backend replies arrive asynchronously, so results are waited
 * for with AppFlow.await or AppFlow.idleUntil rather than read at once.
 */
package nz.co.solrovik.skyconrad.activities.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import com.google.android.material.navigation.NavigationView;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import nz.co.solrovik.skyconrad.AppFlow;
import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.RegistrationSharedPrefs;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;
import nz.co.solrovik.vod.auth.UserManager;
import nz.co.solrovik.vod.ui.home.VODHomeActivity;

/** Sign-in, the decoder-linking steps it leads on to, and sign-out, reached as the splash opens them. */
@RunWith(RobolectricTestRunner.class)
public class SignInAndRegistrationTest {

    /**
     * Local server the app talks to; its url() is the base that the expected browser and web view
     * addresses are built from.
     */
    private Backend backend;

    @Before
    public void startBackend() {
        // Paired with shutdown in stopBackend, so each test gets its own backend started before it
        // runs.
        backend = Backend.startForApp();
    }

    @After
    public void stopBackend() {
        backend.shutdown();
    }

    /**
     * setup() runs the activity through create, start and resume, so its views exist before the
     * test looks them up.
     */
    private LoginActivity signInScreen() {
        Intent intent = AppFlow.startApp();
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * The text must be set before the click, because the click is what runs the field checks and
     * sends the request.
     */
    private static void signIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.emailField)).setText(email);
        ((EditText) login.findViewById(R.id.passField)).setText(password);
        login.findViewById(R.id.signInButton).performClick();
    }

    @Test
    public void signInWithTheRightPasswordLeadsOnToResellerSelection() {
        LoginActivity login = signInScreen();
        // Confirms the screen opened in its email-and-password mode before any field is filled.
        assertTrue(((TextView) login.findViewById(R.id.headerText)).getText().toString().contains("email and password"));

        signIn(login, "viewer@example.com", "harbour123");

        // await keeps polling until startedClass returns a class name, because the screen is only
        // started once the backend's sign-in reply has been handled.
        assertEquals(RegisterSelectResellerActivity.class.getName(), AppFlow.await(() -> AppFlow.startedClass(login)));
    }

    @Test
    public void signInWithAWrongPasswordShowsTheFailureDialog() {
        LoginActivity login = signInScreen();

        signIn(login, "viewer@example.com", "not-the-password");

        String failure = login.getString(R.string.login_error_text);
        // The failure message comes from the backend's refusal, so the test idles until that
        // dialog appears; no next screen may have been started.
        AppFlow.idleUntil(() -> failure.equals(AppFlow.latestDialogMessage()));
        assertNull(AppFlow.startedClass(login));
    }

    @Test
    public void signInOfflineSaysSoAndSendsNothing() {
        LoginActivity login = signInScreen();
        ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        signIn(login, "viewer@example.com", "harbour123");

        // Read without waiting: the offline message is shown by the click itself, and no session
        // token is stored because nothing was sent.
        assertEquals("You aren't connected to the internet.", AppFlow.latestDialogMessage());
        assertNull(SkySharedPrefData.getAuthSessionToken(login));
    }

    @Test
    public void forgotPasswordOpensItsPageInTheBrowser() {
        LoginActivity login = signInScreen();

        login.findViewById(R.id.forgotPassword).performClick();

        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The forgot-password page is opened outside the app with ACTION_VIEW, on an address built
        // from the backend's base url.
        assertEquals(backend.url() + "/web/forgot-password", browser.getDataString());
    }

    @Test
    public void signUpOpensTheWebRegistration() {
        LoginActivity login = signInScreen();

        login.findViewById(R.id.signUpButton).performClick();

        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(RegistrationWebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The web view screen is built from the started intent so that its shadow can report the
        // address it loaded.
        RegistrationWebViewActivity web = Robolectric.buildActivity(RegistrationWebViewActivity.class, intent).setup().get();
        assertEquals(backend.url() + "/web/register", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void signInRefusesEmptyFieldsAndABadEmailBeforeAnyRequest() {
        LoginActivity login = signInScreen();

        // Both fields empty gives the empty-fields message; an email without an at sign then gives
        // the format message, and neither starts a screen.
        signIn(login, "", "");
        assertEquals(login.getString(R.string.login_empty_text), AppFlow.latestDialogMessage());

        signIn(login, "viewer.example.com", "harbour123");
        assertEquals(login.getString(R.string.login_email_format), AppFlow.latestDialogMessage());

        assertEquals(null, AppFlow.startedClass(login));
    }

    @Test
    public void resellerListComesFromTheConfigurationAndNextStoresTheChoice() {
        LoginActivity login = signInScreen();
        // Passing the sign-in screen to push lets the reseller step close it once a choice is
        // made, as the isFinishing check below shows.
        RegisterSelectResellerActivity.push(login, login);
        Intent intent = shadowOf(login).getNextStartedActivity();
        RegisterSelectResellerActivity resellers = Robolectric.buildActivity(RegisterSelectResellerActivity.class, intent).setup().get();

        ListView options = resellers.findViewById(R.id.optionsList);
        // More than one option is needed so that position 1 exists to be picked.
        assertTrue(options.getAdapter().getCount() > 1);
        // getView builds the row for position 1, and clicking it selects that reseller; Next then
        // stores index 1.
        options.getAdapter().getView(1, null, options).performClick();
        resellers.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));

        assertEquals(1, RegistrationSharedPrefs.getResellerListIndex(resellers));
        assertTrue(login.isFinishing());
        assertEquals(RegisterStep3DateOfBirthActivity.class.getName(), AppFlow.startedClass(resellers));
    }

    @Test
    public void resellerListOpenedWithoutTheSignInScreenMovesOnAndBack() throws Exception {
        LoginActivity login = signInScreen();
        // no sign-in screen handed over yet, as on a fresh start
        java.lang.reflect.Field caller = RegisterSelectResellerActivity.class.getDeclaredField("callerActivity");
        // callerActivity is private to the activity, so reflection is needed to reach it.
        caller.setAccessible(true);
        // Passing null as the target works because the field is static, so this clears whatever an
        // earlier test handed over.
        caller.set(null, null);
        // The one-argument push hands over no sign-in screen for the step to close.
        RegisterSelectResellerActivity.push(login);
        RegisterSelectResellerActivity resellers = Robolectric.buildActivity(RegisterSelectResellerActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();

        // Without a handed-over screen, Next still moves on to the date of birth, and back then
        // finishes the list.
        resellers.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));
        assertEquals(RegisterStep3DateOfBirthActivity.class.getName(), AppFlow.startedClass(resellers));
        resellers.onBackPressed();
        assertTrue(resellers.isFinishing());
    }

    @Test
    public void dateOfBirthStepShowsTheDefaultDateAndNeverSendsAFutureOne() {
        // Built without an intent, so the step shows the default date checked on the next line.
        RegisterStep3DateOfBirthActivity step = Robolectric.buildActivity(RegisterStep3DateOfBirthActivity.class).setup().get();
        // The expected text ends with a space, as the step writes it.
        assertEquals("26-10-1985 ", ((TextView) step.findViewById(R.id.text_date)).getText().toString());
        assertEquals("STEP 1 OF 2", ((TextView) step.findViewById(R.id.questionText)).getText().toString());

        step.findViewById(R.id.changeDateButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // A date one year after today is in the future whenever the test runs.
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        picker.updateDate(nextYear.get(Calendar.YEAR), nextYear.get(Calendar.MONTH), nextYear.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the date-set callback posts, so the refusal dialog exists before its
        // message is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Date of Birth cannot be in the future.", AppFlow.latestDialogMessage());

        // Next after a refused date keeps the default, stored day-month-year without separators as
        // 26101985.
        step.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));

        assertEquals("26101985", RegistrationSharedPrefs.getDateOfBirthInString(step));
        assertEquals(RegisterStep4LinkingActivity.class.getName(), AppFlow.startedClass(step));
    }

    @Test
    public void linkingStepEnablesNextByTheIdentifierRules() {
        // Set before the screen is built so that it opens asking for a smart card number.
        RegistrationSharedPrefs.setUseSmartCardNumber(org.robolectric.RuntimeEnvironment.getApplication(), true);
        RegisterStep4LinkingActivity step = Robolectric.buildActivity(RegisterStep4LinkingActivity.class).setup().get();
        assertEquals("STEP 2 OF 2", ((TextView) step.findViewById(R.id.questionText)).getText().toString());
        android.view.Menu menu = shadowOf(step).getOptionsMenu();
        EditText field = step.findViewById(R.id.smartCardField);

        // Next stays disabled for five digits and turns on at six; the menu item follows each
        // change of the field's text.
        field.setText("12345");
        assertFalse(menu.findItem(R.id.action_next).isEnabled());
        field.setText("123456");
        assertTrue(menu.findItem(R.id.action_next).isEnabled());
    }

    @Test
    public void linkingANewProfileSendsItToTheBackendAndSignsInAgainToTheVodHome() throws IOException {
        // A profile made just now at the backend; signing in with it brings up the link-decoder
        // dialog, whose positive button leads on to the reseller list.
        register("new.viewer@example.com", "kowhai456");
        LoginActivity login = signInScreen();
        signIn(login, "new.viewer@example.com", "kowhai456");
        // The supplier returns null until the latest dialog is an AlertDialog, so await keeps
        // waiting for it.
        AlertDialog linkDecoder = AppFlow.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertEquals(login.getString(R.string.link_decoder_message), AppFlow.latestDialogMessage());
        linkDecoder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Calendar.SEPTEMBER is zero-based, as DatePickerDialog.updateDate expects.
        RegisterStep4LinkingActivity step = linkingSteps(login, 1990, Calendar.SEPTEMBER, 30);
        ((EditText) step.findViewById(R.id.smartCardField)).setText("700100300");
        step.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));
        // The neutral button closes the success dialog, and the app then goes on to sign in again
        // and open the VOD home.
        AppFlow.idleUntil(() -> "Account successfully linked".equals(AppFlow.latestDialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        awaitScreen(step, VODHomeActivity.class);
        // Subscriptions are read from the user data loaded by that second sign-in, so MOVIES shows
        // the linking took effect.
        assertTrue(UserManager.getInstance(step).getUserData().getSubscriptions().contains("MOVIES"));
    }

    @Test
    public void completeLaterOnTheLinkingStepReachesTheVodHome() {
        LoginActivity login = signInScreen();
        // This viewer signs in straight to the reseller list, which linkingSteps waits for.
        signIn(login, "viewer@example.com", "harbour123");
        RegisterStep4LinkingActivity step = linkingSteps(login, 1985, Calendar.APRIL, 12);

        // Complete later skips the linking request and goes straight to the VOD home.
        step.findViewById(R.id.completeLaterText).performClick();

        awaitScreen(step, VODHomeActivity.class);
    }

    @Test
    public void linkingRefusedByTheBackendShowsItsMessageAndStaysOnTheStep() {
        LoginActivity login = signInScreen();
        signIn(login, "viewer@example.com", "harbour123");
        RegisterStep4LinkingActivity step = linkingSteps(login, 1985, Calendar.APRIL, 12);

        ((EditText) step.findViewById(R.id.smartCardField)).setText("700100200");
        step.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));

        // The backend refuses this number with its own message, which the step shows as given.
        AppFlow.idleUntil(() -> "This profile is already linked to an account.".equals(AppFlow.latestDialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling lets anything the button posts run first, so isFinishing shows the step really
        // stays open.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(step.isFinishing());
    }

    @Test
    public void signOutFromSettingsClearsTheSessionAndReturnsToSignIn() {
        // Stores a signed-in session, so the VOD home opens with the signed-in settings list.
        AppFlow.signIn();
        VODHomeActivity home = Robolectric.buildActivity(VODHomeActivity.class).setup().get();
        // Selecting the drawer item posts the switch to settings; idling runs it so the list view
        // exists.
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_settings));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView settings = home.findViewById(R.id.settingsListView);
        // the signed-in list ends with the sign-out row, then the colour row
        ViewGroup signOutRow = (ViewGroup) settings.getAdapter().getView(settings.getAdapter().getCount() - 2, null, settings);

        // Only a Button child whose text is the sign-out string is clicked; other children of the
        // row are skipped.
        for (int i = 0; i < signOutRow.getChildCount(); i++) {
            View child = signOutRow.getChildAt(i);
            if (child instanceof android.widget.Button && home.getString(R.string.settings_sign_out).contentEquals(((TextView) child).getText())) {
                child.performClick();
            }
        }

        // Sign-out clears the stored session token and starts the sign-in screen.
        assertNull(SkySharedPrefData.getAuthSessionToken(home));
        assertEquals(LoginActivity.class.getName(), AppFlow.startedClass(home));
    }

    /** A new profile, made at the backend as the web registration page makes it. */
    private void register(String email, String password) throws IOException {
        // The JSON is built by concatenation, so the email and password go in as given; the values
        // used here hold nothing that needs escaping.
        RequestBody body = RequestBody.create(MediaType.get("application/json"),
                "{\"email\":\"" + email + "\",\"password\":\"" + password + "\",\"firstName\":\"Mere\",\"lastName\":\"Hohaia\"}");
        // try-with-resources closes the response; any status other than 200 fails the test here.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(backend.url() + "/user/register").post(body).build()).execute()) {
            assertEquals(200, response.code());
        }
    }

    /** Takes the steps the sign-in leads on to: the reseller first offered, then the date of birth. */
    private static RegisterStep4LinkingActivity linkingSteps(LoginActivity login, int year, int month, int day) {
        // Waits for the sign-in screen to start the reseller list and takes its intent off the
        // queue.
        Intent resellerIntent = awaitScreen(login, RegisterSelectResellerActivity.class);
        RegisterSelectResellerActivity resellers = Robolectric.buildActivity(RegisterSelectResellerActivity.class, resellerIntent).setup().get();
        // Next without picking a row goes on with the reseller offered first.
        resellers.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));
        RegisterStep3DateOfBirthActivity dateOfBirth = Robolectric.buildActivity(RegisterStep3DateOfBirthActivity.class,
                shadowOf(resellers).getNextStartedActivity()).setup().get();
        dateOfBirth.findViewById(R.id.changeDateButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // month is zero-based, matching the Calendar constants callers pass.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date-set callback store the date before Next is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        dateOfBirth.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));
        // The linking step is built from the intent the date-of-birth step started.
        return Robolectric.buildActivity(RegisterStep4LinkingActivity.class, shadowOf(dateOfBirth).getNextStartedActivity()).setup().get();
    }

    /** Waits until the screen last started is the given one (later starts come first). */
    private static Intent awaitScreen(Activity from, Class<? extends Activity> screen) {
        AppFlow.idleUntil(() -> {
            // peek leaves the queue untouched, so the check can be repeated until the wanted
            // screen is on top.
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && screen.getName().equals(next.getComponent().getClassName());
        });
        // Only after a match is the intent taken off the queue and returned.
        return shadowOf(from).getNextStartedActivity();
    }
}
