package nz.co.solrovik.skyconrad.activities.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import nz.co.solrovik.skyconrad.AppFlow;
import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.RegistrationSharedPrefs;
import nz.co.solrovik.vod.ui.home.VODHomeActivity;

/** Sign-in and the decoder-linking steps, reached as the splash opens them. */
@RunWith(RobolectricTestRunner.class)
public class SignInAndRegistrationTest {

    private Backend backend;

    @Before
    public void startBackend() {
        backend = Backend.startForApp();
    }

    @After
    public void stopBackend() {
        backend.shutdown();
    }

    private LoginActivity signInScreen() {
        Intent intent = AppFlow.startApp();
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void signIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.emailField)).setText(email);
        ((EditText) login.findViewById(R.id.passField)).setText(password);
        login.findViewById(R.id.signInButton).performClick();
    }

    @Test
    public void signInWithTheRightPasswordOpensTheVodHome() {
        LoginActivity login = signInScreen();
        assertTrue(((TextView) login.findViewById(R.id.headerText)).getText().toString().contains("email and password"));

        signIn(login, "viewer@example.com", "harbour123");

        assertEquals(VODHomeActivity.class.getName(), AppFlow.await(() -> AppFlow.startedClass(login)));
    }

    @Test
    public void signInRefusesEmptyFieldsAndABadEmailBeforeAnyRequest() {
        LoginActivity login = signInScreen();

        signIn(login, "", "");
        assertEquals(login.getString(R.string.login_empty_text), AppFlow.latestDialogMessage());

        signIn(login, "viewer.example.com", "harbour123");
        assertEquals(login.getString(R.string.login_email_format), AppFlow.latestDialogMessage());

        assertEquals(null, AppFlow.startedClass(login));
    }

    @Test
    public void resellerListComesFromTheConfigurationAndNextStoresTheChoice() {
        LoginActivity login = signInScreen();
        RegisterSelectResellerActivity.push(login, login);
        Intent intent = shadowOf(login).getNextStartedActivity();
        RegisterSelectResellerActivity resellers = Robolectric.buildActivity(RegisterSelectResellerActivity.class, intent).setup().get();

        ListView options = resellers.findViewById(R.id.optionsList);
        assertTrue(options.getAdapter().getCount() > 1);
        options.getAdapter().getView(1, null, options).performClick();
        resellers.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));

        assertEquals(1, RegistrationSharedPrefs.getResellerListIndex(resellers));
        assertTrue(login.isFinishing());
        assertEquals(RegisterStep3DateOfBirthActivity.class.getName(), AppFlow.startedClass(resellers));
    }

    @Test
    public void dateOfBirthStepShowsTheDefaultDateAndNeverSendsAFutureOne() {
        RegisterStep3DateOfBirthActivity step = Robolectric.buildActivity(RegisterStep3DateOfBirthActivity.class).setup().get();
        assertEquals("26-10-1985 ", ((TextView) step.findViewById(R.id.text_date)).getText().toString());
        assertEquals("STEP 1 OF 2", ((TextView) step.findViewById(R.id.questionText)).getText().toString());

        step.findViewById(R.id.changeDateButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        picker.updateDate(nextYear.get(Calendar.YEAR), nextYear.get(Calendar.MONTH), nextYear.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Date of Birth cannot be in the future.", AppFlow.latestDialogMessage());

        step.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));

        assertEquals("26101985", RegistrationSharedPrefs.getDateOfBirthInString(step));
        assertEquals(RegisterStep4LinkingActivity.class.getName(), AppFlow.startedClass(step));
    }

    @Test
    public void linkingStepEnablesNextByTheIdentifierRules() {
        RegistrationSharedPrefs.setUseSmartCardNumber(org.robolectric.RuntimeEnvironment.getApplication(), true);
        RegisterStep4LinkingActivity step = Robolectric.buildActivity(RegisterStep4LinkingActivity.class).setup().get();
        assertEquals("STEP 2 OF 2", ((TextView) step.findViewById(R.id.questionText)).getText().toString());
        android.view.Menu menu = shadowOf(step).getOptionsMenu();
        EditText field = step.findViewById(R.id.smartCardField);

        field.setText("12345");
        assertFalse(menu.findItem(R.id.action_next).isEnabled());
        field.setText("123456");
        assertTrue(menu.findItem(R.id.action_next).isEnabled());
    }
}
