package nz.co.solrovik.skyconrad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import nz.co.solrovik.skyconrad.activities.registration.LoginActivity;
import nz.co.solrovik.skyconrad.features.start.ui.view.PromoActivity;

/**
 * The screens' tests start the app as its host does: the backend stand-in, then the launcher
 * activity, followed until it hands over to the next screen.
 */
public final class AppFlow {

    private AppFlow() {
    }

    /** Runs the main looper (with its clock, so animations and delays end) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in 20 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits for a value the app produces on its own threads and main looper. */
    public static <T> T await(Supplier<T> value) {
        Object[] found = new Object[1];
        idleUntil(() -> (found[0] = value.get()) != null);
        @SuppressWarnings("unchecked") T t = (T) found[0];
        return t;
    }

    /**
     * Starts the backend and the launcher, accepts the terms when the splash asks for them, and
     * returns the intent of the screen the splash opens (sign-in, or the VOD home when signed in).
     */
    public static Intent startApp() {
        installProviders();
        return followSplash(Robolectric.buildActivity(PromoActivity.class).setup().get());
    }

    /** Follows a launched splash until it opens the next screen, accepting the terms on the way. */
    public static Intent followSplash(PromoActivity splash) {
        return await(() -> {
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing()) {
                ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
            return shadowOf(splash).getNextStartedActivity();
        });
    }

    /**
     * What a device has before the app starts: an Android id, and the manifest's content providers
     * (Picasso's among them) started by the host; Robolectric leaves both out.
     */
    public static void installProviders() {
        Application app = RuntimeEnvironment.getApplication();
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5c1e7a3b9d2f4e60");
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers == null ? new ProviderInfo[0] : info.providers) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs the test viewer in through the sign-in screen the splash opens; returns that screen. */
    public static LoginActivity signIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, startApp()).setup().get();
        ((EditText) login.findViewById(R.id.emailField)).setText("viewer@example.com");
        ((EditText) login.findViewById(R.id.passField)).setText("harbour123");
        login.findViewById(R.id.signInButton).performClick();
        await(() -> startedClass(login));
        return login;
    }

    /** The message of the dialog the activity shows last, whichever AlertDialog class it uses. */
    public static String latestDialogMessage() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
        }
        android.widget.TextView message = dialog.findViewById(android.R.id.message);
        return String.valueOf(message.getText());
    }

    public static String startedClass(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}
