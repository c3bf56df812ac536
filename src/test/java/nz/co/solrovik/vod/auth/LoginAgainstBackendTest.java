package nz.co.solrovik.vod.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backend.Backend;
import com.briridor.virtuososdk.service.VirtuosoService;
import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.registration.LoginActivity;
import nz.co.solrovik.skyconrad.activities.registration.RegisterSelectResellerActivity;
import nz.co.solrovik.skyconrad.model.UserDataModel;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sign-in from the login screen, through LoginManager and UserManager, against the backend stand-in: its user gets
 * a session, user data and subscriptions and goes on to reseller selection; a wrong password gets the sign-in error.
 * (Retrofit calls back on its own threads here, not on the main thread as on a device, so the failure is read from
 * LoginManager's listener rather than from the screen's dialog.)
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAgainstBackendTest {

    private Backend backend;

    @Before
    public void startBackendAndLoadConfiguration() throws Exception {
        // the managers are process-wide singletons holding the context they were first given: start them anew
        // with this test's application
        for (Class<?> manager : new Class<?>[] {LoginManager.class, UserManager.class}) {
            Field instance = manager.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // a device has an ANDROID_ID (Robolectric's has none)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "5f3c9a7e21b04d68");
        // what the device does on bindService: the download SDK's service answers (Robolectric binds nothing itself)
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), VirtuosoService.class),
                Robolectric.setupService(VirtuosoService.class).onBind(null));
        backend = Backend.startForApp();
        // as at start-up: the container gives the app the backend's URLs
        ((SkyEPGApplication) RuntimeEnvironment.getApplication()).getComponent().configurationRepositroy()
                .initialise().blockingGet();
    }

    @After
    public void stopBackend() {
        backend.shutdown();
    }

    private static LoginActivity signIn(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.emailField)).setText(email);
        ((EditText) activity.findViewById(R.id.passField)).setText(password);
        activity.findViewById(R.id.signInButton).performClick();
        return activity;
    }

    /** Runs the main looper (where Retrofit delivers) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void theBackendsUserSignsInAndGoesOnToResellerSelection() throws Exception {
        LoginActivity activity = signIn("viewer@example.com", "harbour123");

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterSelectResellerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("P1001", SkySharedPrefData.getAuthProfileID(activity));
        assertFalse(TextUtils.isEmpty(SkySharedPrefData.getAuthSessionToken(activity)));
        UserDataModel user = UserManager.getInstance(activity).getUserData();
        assertEquals("viewer@example.com", user.email);
        assertEquals("1234", user.parentalPin);
        assertEquals(3, user.parentalRatingLevel);
        assertEquals(Set.of("BASIC", "SPORT"), user.getSubscriptions());
    }

    @Test
    public void aWrongPasswordTakesTheSignInFailureAndSignsNobodyIn() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginRequestDataDTO request = new LoginRequestDataDTO();
        request.setUsername("viewer@example.com");
        request.setPassword("not-the-password");
        AtomicReference<String> failure = new AtomicReference<>();

        LoginManager.getInstance(activity).login(activity, request, new LoginManager.OnLoginPerformedListener() {
            @Override
            public void onLoginPerformed(boolean isSuccess, String errorMsg) {
                failure.set(isSuccess ? "signed in" : errorMsg);
            }

            @Override
            public void onUserDataReceived(boolean isSuccess) {
                failure.set("user data asked for");
            }
        });
        waitFor(() -> failure.get() != null);

        assertEquals(activity.getString(R.string.login_error_text), failure.get());
        assertTrue(TextUtils.isEmpty(SkySharedPrefData.getAuthSessionToken(activity)));
    }
}
