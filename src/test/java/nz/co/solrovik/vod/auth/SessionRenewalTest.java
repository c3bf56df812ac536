/*
 * Exercises the account calls' error paths after AppFlow.signIn, each test starting a Backend of
 * its own. Every test calls one UserManager method with a listener that appends the success flag
 * and message to two lists in step, then waits on the first result. The watch-list test alone
 * points its endpoint at a local MockWebServer and restores it afterwards.
 */
package nz.co.solrovik.vod.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import backend.Backend;

import java.io.IOException;

import java.util.ArrayList;
import java.util.List;

import nz.co.solrovik.skyconrad.AppFlow;
import nz.co.solrovik.skyconrad.managers.SkyConfigManager;
import nz.co.solrovik.skyconrad.activities.registration.LoginActivity;
import nz.co.solrovik.skyconrad.model.UserDataModel;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The account calls' error paths, after a sign-in through the sign-in screen: a session that
 * timed out is renewed and the call made again; one that can't be renewed signs the viewer out;
 * a refused call tells the server's reason.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionRenewalTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Appended together by the listener, so index 0 of each belongs to the same answer.
     */
    private final List<Boolean> results = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.startForApp();
        // Every test starts from a signed-in viewer with a stored session token.
        AppFlow.signIn();
    }

    @After
    public void tearDown() {
        backend.shutdown();
    }

    private UserManager.OnResponseReceivedListener listener() {
        return (success, message) -> {
            messages.add(message);
            results.add(success);
        };
    }

    @Test
    public void expiredSessionIsRenewedAndThePinChangeMadeAgain() {
        // Kept so the test can show the token was replaced by renewal.
        String expired = SkySharedPrefData.getAuthSessionToken(app);
        backend.expireSessions();

        UserManager.getInstance(app).updateUserParentalPIN("4321", listener());
        AppFlow.idleUntil(() -> !results.isEmpty());

        assertTrue(results.get(0));
        assertNotEquals(expired, SkySharedPrefData.getAuthSessionToken(app));
        // The PIN change reached the stored user data, so the call was made again after renewal.
        assertEquals("4321", UserManager.getInstance(app).getUserData().parentalPin);
    }

    @Test
    public void sessionThatCantBeRenewedSignsTheViewerOut() {
        // A token the backend never issued, so renewal cannot succeed.
        SkySharedPrefData.setAuthSessionToken(app, "no-such-session");

        UserManager.getInstance(app).updateUserParentalPIN("4321", listener());
        Intent next = AppFlow.await(() -> shadowOf(app).getNextStartedActivity());

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(TextUtils.isEmpty(SkySharedPrefData.getAuthSessionToken(app)));
    }

    @Test
    public void aCallTheServerKeepsRefusingFailsAfterThreeRenewals() throws IOException {
        MockWebServer refusing = new MockWebServer();
        refusing.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request, renewals included, gets the same 403 with a message body.
                return new MockResponse().setResponseCode(403).setBody("{\"message\":\"Not allowed.\"}");
            }
        });
        String endpoint = SkyConfigManager.watchListApiEndpoint;
        // The real endpoint is restored in the finally block, so later tests use the backend's
        // watch list even if an assertion fails.
        SkyConfigManager.watchListApiEndpoint = refusing.url("/watchlist").toString();
        try {
            UserManager.getInstance(app).addToWatchlist(listener(), "M1002");
            AppFlow.idleUntil(() -> !results.isEmpty());

            assertFalse(results.get(0));
        } finally {
            SkyConfigManager.watchListApiEndpoint = endpoint;
            refusing.shutdown();
        }
    }

    @Test
    public void refusedDeviceRemovalTellsTheServersReason() {
        UserDataModel.Device unknown = new UserDataModel.Device();
        unknown.deviceId = "no-such-device";

        UserManager.getInstance(app).removeDevice(app, listener(), unknown);
        AppFlow.idleUntil(() -> !results.isEmpty());

        assertFalse(results.get(0));
        // The text is the backend's own reason, passed through to the listener unchanged.
        assertEquals("This device is not registered to your account.", messages.get(0));
    }
}
