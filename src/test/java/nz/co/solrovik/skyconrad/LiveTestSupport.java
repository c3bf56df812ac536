package nz.co.solrovik.skyconrad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import backend.Backend;
import nz.co.solrovik.skyconrad.activities.registration.LoginActivity;
import nz.co.solrovik.common.injection.component.ApplicationComponent;
import nz.co.solrovik.skyconrad.features.start.domain.usecase.PromoInitialiseUseCaseImpl;
import nz.co.solrovik.skyconrad.features.start.ui.model.PromoStates;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.vod.auth.LoginManager;
import nz.co.solrovik.vod.auth.LoginRequestDataDTO;

/**
 * What the live TV tests share: the start-up chain against the backend stand-in, and waiting for
 * work that ends on the main thread.
 */
public final class LiveTestSupport {

    private LiveTestSupport() {
    }

    /**
     * Starts the backend and runs the app's start-up chain as PromoActivity does, up to the
     * channel table being written: configuration, channels, app config and MPX feed are loaded.
     */
    public static Backend startBackendAndLoadChannels() {
        Backend backend = Backend.startForApp();
        ApplicationComponent component = SkyEPGApplication.getApplication().getComponent();
        new PromoInitialiseUseCaseImpl(component.epgSettingsRepository(), component.settingsRepository(),
                component.downloadSettingsRepository(), component.configurationRepositroy(),
                component.isNetworkAvailableUseCase())
                .initialise()
                .takeUntil(state -> state == PromoStates.PROMO_CHANNELS)
                .blockingLast();
        return backend;
    }

    /**
     * Signs in the backend's viewer (subscribed to BASIC and SPORT) through the login screen's
     * call, and waits until the user data and subscriptions are in.
     */
    public static void signIn() throws Exception {
        LoginRequestDataDTO request = new LoginRequestDataDTO();
        request.setUsername("viewer@example.com");
        request.setPassword("harbour123");
        boolean[] done = {false, false};
        // The app signs in from its sign-in screen, which the login goes on to use as an activity.
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginManager.getInstance(screen).login(screen, request,
                new LoginManager.OnLoginPerformedListener() {
                    @Override
                    public void onLoginPerformed(boolean isSuccess, String errorMsg) {
                        done[1] = isSuccess;
                        done[0] = true;
                    }

                    @Override
                    public void onUserDataReceived(boolean isSuccess) {
                    }
                });
        idleUntil(() -> done[0]);
        assertTrue("sign-in failed", done[1]);
    }

    /**
     * Runs the main looper until the condition holds, for up to ten seconds.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
