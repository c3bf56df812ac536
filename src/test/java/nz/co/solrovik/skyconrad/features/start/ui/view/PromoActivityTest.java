/*
 * Launches PromoActivity, the splash, under Robolectric with a backend started for each test, and
 * checks where the splash leads. Signed out, it opens sign-in; with a stored session, the VOD
 * home; offline with a session, downloads; offline and signed out, it shows a no-internet message
 * and stays. AppFlow installs providers or signs in before the splash is built, then follows the
 * splash to its next started activity. The terms tests click through the splash's terms dialog
 * into TermsAndConditionsActivity. They then pass its result back to the splash with
 * receiveResult, because Robolectric does not deliver activity results by itself.
 */
package nz.co.solrovik.skyconrad.features.start.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import nz.co.solrovik.skyconrad.AppFlow;
import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.registration.LoginActivity;
import nz.co.solrovik.skyconrad.activities.settings.TermsAndConditionsActivity;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.skyconrad.activities.download2go.DownloadsActivity;
import nz.co.solrovik.vod.ui.home.VODHomeActivity;

/**
 * The backend is started before each test and shut down after it, and each test builds its own
 * splash.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoActivityTest {

    private Backend backend;

    @Before
    public void startBackend() {
        backend = Backend.startForApp();
    }

    @After
    public void stopBackend() {
        backend.shutdown();
    }

    @Test
    public void splashLoadsTheStartUpDataThenOpensSignInWhenSignedOut() {
        AppFlow.installProviders();
        PromoActivity splash = Robolectric.buildActivity(PromoActivity.class).setup().get();
        // After setup both parts of the loading logo must already carry a drawable.
        assertNotNull(((TintedImageView) splash.findViewById(R.id.goLoadingLogo)).getDrawable());
        assertNotNull(((TintedImageView) splash.findViewById(R.id.goLoadingG)).getDrawable());

        Intent next = AppFlow.followSplash(splash);

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The splash's terms dialog, once it shows. */
    private static androidx.appcompat.app.AlertDialog termsDialog() {
        // AppFlow.await polls until the supplier returns non-null; only a showing AppCompat
        // AlertDialog counts, so a dismissed dialog is passed over.
        return AppFlow.await(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog() : null);
    }

    /** View in the splash's terms dialog: the terms screen it opens, with the terms loaded. */
    private static TermsAndConditionsActivity viewTerms(PromoActivity splash) {
        // The positive button must start the terms screen, with the extra that marks it as part of
        // the start-up flow.
        termsDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent view = AppFlow.await(() -> shadowOf(splash).getNextStartedActivity());
        assertEquals(TermsAndConditionsActivity.class.getName(), view.getComponent().getClassName());
        assertTrue(view.getBooleanExtra("isPartOfAppStartFlow", false));
        // Built from the splash's own intent, so the terms screen sees the same extras.
        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class, view).setup().get();
        WebView text = terms.findViewById(R.id.tncContainer);
        // Waits until the WebView has been given data, meaning the terms text has arrived.
        AppFlow.idleUntil(() -> shadowOf(text).getLastLoadData() != null);
        return terms;
    }

    @Test
    public void viewingTheTermsFromTheSplashShowsThemAndAcceptingThereLeadsToSignIn() {
        AppFlow.installProviders();
        PromoActivity splash = Robolectric.buildActivity(PromoActivity.class).setup().get();
        TermsAndConditionsActivity terms = viewTerms(splash);

        terms.findViewById(R.id.acceptButton).performClick();
        // Hands the terms screen's result code back to the splash through the intent that started
        // it.
        shadowOf(splash).receiveResult(terms.getIntent(), shadowOf(terms).getResultCode(), null);

        Intent next = AppFlow.await(() -> shadowOf(splash).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void decliningTheViewedTermsAsksForThemAgain() {
        AppFlow.installProviders();
        PromoActivity splash = Robolectric.buildActivity(PromoActivity.class).setup().get();
        TermsAndConditionsActivity terms = viewTerms(splash);

        // Declining must bring the terms dialog back with its message and start no activity.
        terms.findViewById(R.id.declineButton).performClick();
        shadowOf(splash).receiveResult(terms.getIntent(), shadowOf(terms).getResultCode(), null);

        assertEquals(splash.getString(R.string.terms_and_conditions_message), AppFlow.latestDialogMessage());
        assertTrue(termsDialog().isShowing());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aStoredSessionSkipsSignInOnTheNextStart() {
        // A session is stored before the splash is built, so start-up goes past sign-in.
        AppFlow.signIn();

        Intent next = AppFlow.followSplash(Robolectric.buildActivity(PromoActivity.class).setup().get());

        assertEquals(VODHomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void offlineWithAStoredSessionTheSplashOpensDownloads() {
        AppFlow.signIn();
        // Connectivity drops after the sign-in, so the splash sees a stored session with no
        // network.
        offline();

        Intent next = AppFlow.followSplash(Robolectric.buildActivity(PromoActivity.class).setup().get());

        assertEquals(DownloadsActivity.class.getName(), next.getComponent().getClassName());
        // Building DownloadsActivity from that intent checks that it starts with the extras the
        // splash gave it.
        Robolectric.buildActivity(DownloadsActivity.class, next).setup();
    }

    @Test
    public void offlineWhenSignedOutTheSplashSaysSoAndStays() {
        AppFlow.installProviders();
        offline();

        PromoActivity splash = Robolectric.buildActivity(PromoActivity.class).setup().get();

        TextView message = splash.findViewById(R.id.loadingMessageLabel);
        // contentEquals compares the label's CharSequence with the string, waiting until the
        // no-internet text appears.
        AppFlow.idleUntil(() -> splash.getString(R.string.err_no_internet_msg).contentEquals(message.getText()));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    private static void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active NetworkInfo makes the device report no active network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }
}
