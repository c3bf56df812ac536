package nz.co.solrovik.skyconrad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;
import firebase.FirebaseServers;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;

/**
 * The app's start, as its host runs it: the backend and Firebase servers stand-ins start, Robolectric creates the
 * application the manifest names, launches the manifest's MAIN/LAUNCHER activity, runs the main looper and follows
 * the app to each screen it opens by itself. Each screen's visible texts are printed, and a PNG of it is saved under
 * target/start/PATH/. Not a test: surefire does not pick it up by its name; run each path in its own JVM, as a
 * device starts each in a new process: {@code mvn -B test -Dtest=StartApp#signedOut} (README, "Start"). The
 * application is the real SkyEPGApplication, not the tests' TestSkyEPGApplication.
 *
 * The one input the runner gives is the answer a person must give on a first start: Accept in the app's terms
 * dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = SkyEPGApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartApp {

    /** Looper time run per step, and the real time given to the app's background threads per step. */
    private static final Duration STEP = Duration.ofMillis(100);
    private static final long STEP_REAL_MS = 25;
    /** Looper time a screen is shown before it is reported (its opening animations). */
    private static final Duration SHOWN = Duration.ofSeconds(1);
    /** Real time with no new screen or dialog after which the app is taken to wait for the person. */
    private static final long SETTLE_REAL_MS = 8000;
    private static final int MAX_SCREENS = 12;

    private static Backend backend;
    private static FirebaseServers firebaseServers;

    @BeforeClass
    public static void startBackend() {
        backend = Backend.startForApp();
    }

    @AfterClass
    public static void stopBackend() {
        backend.shutdown();
    }

    /** Per run: Robolectric installs its TLS provider for each test, and the stand-in's TLS is made with it. */
    @Before
    public void startFirebaseServers() {
        firebaseServers = FirebaseServers.startForApp();
    }

    @After
    public void stopFirebaseServers() {
        firebaseServers.shutdown();
    }

    /** Every device has an ANDROID_ID (the app sends it as its device id); Robolectric's has none until set. */
    @Before
    public void deviceId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "3f9c2a71d04b8e65");
    }

    @Test
    public void signedOut() {
        new Run("signed-out", "no session stored").start();
    }

    /**
     * A device on which the viewer signed in before: the backend holds their session, and the app's preferences
     * hold what the app's sign-in stores (LoginManager: token, profile id, email, password), written through the
     * app's own SkySharedPrefData. The viewer is the backend's user (README, "Backend stand-in").
     */
    @Test
    public void storedSession() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        String email = "viewer@example.com";
        String password = "harbour123";
        JsonObject login = new JsonObject();
        login.addProperty("username", email);
        login.addProperty("password", password);
        login.addProperty("deviceID", Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
        Request request = new Request.Builder().url(backend.url() + "/auth/login")
                .post(RequestBody.create(MediaType.get("application/json"), login.toString())).build();
        JsonObject session;
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            session = JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
        SkySharedPrefData.setAuthSessionToken(app, session.get("sessiontoken").getAsString());
        SkySharedPrefData.setAuthProfileID(app, session.get("profileId").getAsString());
        SkySharedPrefData.setEmail(app, email);
        SkySharedPrefData.setPassword(app, password);
        new Run("stored-session", "session of " + email + " (profile " + SkySharedPrefData.getAuthProfileID(app)
                + ") stored in the app's preferences").start();
    }

    private static final class Run {
        private final String path;
        private final String state;
        private final File dir;
        private final Application app = RuntimeEnvironment.getApplication();
        private final Set<Dialog> reported = new HashSet<>();
        private int shots;

        Run(String path, String state) {
            this.path = path;
            this.state = state;
            this.dir = new File(buildDir(), "start/" + path);
        }

        void start() {
            dir.mkdirs();
            for (File old : dir.listFiles()) {
                old.delete();
            }
            out("");
            out("=== start, " + path + " ===");
            out("backend stand-in: " + backend.url());
            out("device: " + state);
            Handler http = httpLog();
            try {
                run();
            } finally {
                saveLog();
                Logger.getLogger("okhttp3").removeHandler(http);
                http.close();
            }
        }

        private void run() {
            String named = app.getApplicationInfo().className;
            out("application: " + app.getClass().getName()
                    + (named == null || named.startsWith("android.") ? " (the manifest names no application class)" : ""));
            installProviders();

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launch == null) {
                out("The manifest names no MAIN/LAUNCHER activity: nothing to start.");
                return;
            }
            String launcher = launch.getComponent().getClassName();
            Class<? extends Activity> launcherClass = activityClass(launcher);
            if (launcherClass == null) {
                return;
            }
            out("launcher: " + launcher);
            follow(launcherClass, launch);
        }

        /** The host installs the manifest's content providers when the app starts; Robolectric leaves that out. */
        private void installProviders() {
            try {
                PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                        PackageManager.GET_PROVIDERS);
                if (info.providers == null) {
                    return;
                }
                for (ProviderInfo provider : info.providers) {
                    Class<?> type = Class.forName(provider.name);
                    Robolectric.setupContentProvider(type.asSubclass(ContentProvider.class), provider.authority);
                }
            } catch (Throwable e) {
                out("A content provider of the manifest did not start: " + e);
            }
        }

        private Class<? extends Activity> activityClass(String name) {
            try {
                return Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                out("The activity " + name + " is not in the build yet" + notBuiltReason(name) + ".");
                return null;
            }
        }

        private void follow(Class<? extends Activity> type, Intent intent) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            Activity activity;
            try {
                activity = controller.setup().get();
                pump(SHOWN);
            } catch (Throwable e) {
                stopped(type.getSimpleName(), e, controller.get());
                return;
            }
            report(activity, null, "opened");
            String shownTexts = texts(activity, null).toString();
            long lastChange = System.currentTimeMillis();
            int screens = 1;
            while (true) {
                try {
                    pump(STEP);
                    Thread.sleep(STEP_REAL_MS);
                } catch (Throwable e) {
                    stopped(type.getSimpleName(), e, activity);
                    return;
                }
                Dialog dialog = newDialog();
                if (dialog != null) {
                    report(activity, dialog, "dialog");
                    answerTerms(dialog);
                    lastChange = System.currentTimeMillis();
                    continue;
                }
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null) {
                    if (++screens > MAX_SCREENS) {
                        out("Stopped following after " + MAX_SCREENS + " screens.");
                        return;
                    }
                    String name = next.getComponent() == null ? String.valueOf(next) : next.getComponent().getClassName();
                    out("-> the app opens " + name + (activity.isFinishing() ? " and closes " + type.getSimpleName() : ""));
                    Class<? extends Activity> nextType = activityClass(name);
                    if (nextType == null) {
                        return;
                    }
                    try {
                        if (activity.isFinishing()) {
                            controller.pause().stop().destroy();
                        } else {
                            controller.pause().stop();
                        }
                        controller = Robolectric.buildActivity(nextType, next);
                        type = nextType;
                        activity = controller.setup().get();
                        pump(SHOWN);
                    } catch (Throwable e) {
                        stopped(nextType.getSimpleName(), e, controller.get());
                        return;
                    }
                    report(activity, null, "opened");
                    shownTexts = texts(activity, null).toString();
                    lastChange = System.currentTimeMillis();
                    continue;
                }
                if (activity.isFinishing()) {
                    out("The app closed " + type.getSimpleName() + " and opened nothing else.");
                    return;
                }
                if (System.currentTimeMillis() - lastChange > SETTLE_REAL_MS) {
                    if (!texts(activity, null).toString().equals(shownTexts)) {
                        report(activity, null, "settled");
                    }
                    out("The app waits on " + type.getSimpleName() + " for the person.");
                    return;
                }
            }
        }

        /** The one answer the runner gives: Accept in the app's terms dialog, as a person must on a first start. */
        private void answerTerms(Dialog dialog) {
            int accept = app.getResources().getIdentifier("terms_and_conditions_accept", "string", app.getPackageName());
            if (accept == 0) {
                return;
            }
            String label = app.getString(accept);
            for (View view : views(dialog.getWindow().getDecorView())) {
                if (view instanceof Button && view.isShown() && label.contentEquals(((Button) view).getText())) {
                    out("-> the person presses \"" + label + "\" (terms dialog)");
                    view.performClick();
                    return;
                }
            }
        }

        private Dialog newDialog() {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && reported.add(dialog)) {
                    return dialog;
                }
            }
            return null;
        }

        private void pump(Duration time) {
            shadowOf(Looper.getMainLooper()).idleFor(time);
        }

        private void report(Activity activity, Dialog dialog, String what) {
            String name = activity.getClass().getSimpleName() + (dialog != null ? "-dialog" : "");
            File png = new File(dir, String.format("%02d-%s.png", ++shots, name));
            String saved = save(activity, dialog, png);
            out("");
            out("[" + name + ", " + what + "] " + saved);
            List<String> texts = texts(activity, dialog);
            if (texts.isEmpty()) {
                out("  (no text shown)");
            }
            for (String text : texts) {
                out("  " + text);
            }
        }

        /** The texts a person sees: the dialog's when one is up, else the screen's. */
        private List<String> texts(Activity activity, Dialog dialog) {
            View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            for (View view : views(root)) {
                if (!(view instanceof TextView) || !view.isShown()) {
                    continue;
                }
                TextView textView = (TextView) view;
                String text = textView.getText().toString().trim();
                if (text.isEmpty() && view instanceof EditText && textView.getHint() != null) {
                    text = "(" + textView.getHint().toString().trim() + ")";
                }
                if (!text.isEmpty()) {
                    texts.add((view instanceof Button ? "[" + text + "]" : text).replace('\n', ' '));
                }
            }
            return texts;
        }

        private static List<View> views(View root) {
            List<View> all = new ArrayList<>();
            all.add(root);
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i) instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) all.get(i);
                    for (int child = 0; child < group.getChildCount(); child++) {
                        all.add(group.getChildAt(child));
                    }
                }
            }
            return all;
        }

        /** Draws the screen (and the dialog over it, dimmed as the window manager dims) into a PNG. */
        private String save(Activity activity, Dialog dialog, File png) {
            View screen = activity.getWindow().getDecorView();
            if (screen.getWidth() == 0 || screen.getHeight() == 0) {
                return "(not laid out: no picture)";
            }
            frameTime(screen);
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            screen.draw(canvas);
            if (dialog != null) {
                View window = dialog.getWindow().getDecorView();
                frameTime(window);
                canvas.drawColor(0x99000000);
                canvas.save();
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
            try (OutputStream file = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
            } catch (IOException e) {
                return "(picture not saved: " + e + ")";
            }
            return png.getPath();
        }

        /**
         * A window's frames are drawn at the frame's time (ViewRootImpl sets it before each draw), and running view
         * animations are drawn at that time; Robolectric draws no frames, so the picture's frame gets it here.
         */
        private static void frameTime(View root) {
            Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
            if (attachInfo != null) {
                ReflectionHelpers.setField(attachInfo, "mDrawingTime", AnimationUtils.currentAnimationTimeMillis());
            }
        }

        private void stopped(String screen, Throwable e, Activity activity) {
            out("");
            out("The app stopped on " + screen + ": " + e);
            Throwable cause = e;
            while (cause.getCause() != null && cause.getCause() != cause) {
                cause = cause.getCause();
                out("  caused by " + cause);
            }
            for (StackTraceElement frame : cause.getStackTrace()) {
                if (frame.getClassName().startsWith("nz.co.solrovik") && !frame.getClassName().startsWith(StartApp.class.getName())
                        || frame.getClassName().startsWith("com.briridor")
                        || frame.getClassName().startsWith("com.npaw") || frame.getClassName().startsWith("unnamed")) {
                    out("  at " + frame);
                }
            }
            if (activity != null && activity.getWindow() != null) {
                report(activity, null, "as it was");
            }
        }

        private String notBuiltReason(String className) {
            String file = "src/main/java/" + className.replace('.', '/');
            try {
                for (String line : Files.readAllLines(new File("not-built.txt").toPath(), StandardCharsets.UTF_8)) {
                    if (line.startsWith(file + ".java") || line.startsWith(file + ".kt")) {
                        int hash = line.indexOf('#');
                        return " (not-built.txt: " + (hash < 0 ? "listed" : line.substring(hash + 1).trim()) + ")";
                    }
                }
            } catch (IOException ignored) {
                // no list beside the build
            }
            return "";
        }

        /** The app's HTTP log (OkHttp's logging interceptor, through java.util.logging) goes to a file too. */
        private Handler httpLog() {
            // The app logs its HTTP bodies only with debug logging on for the Retrofit tag.
            ShadowLog.setLoggable("Retrofit", android.util.Log.DEBUG);
            Logger okhttp = Logger.getLogger("okhttp3");
            okhttp.setUseParentHandlers(false);
            try {
                Handler handler = new FileHandler(new File(dir, "http.log").getPath());
                handler.setFormatter(new SimpleFormatter());
                okhttp.addHandler(handler);
                return handler;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The app's log (android.util.Log, Timber) goes to a file beside the pictures. */
        private void saveLog() {
            File log = new File(dir, "app.log");
            try (PrintStream stream = new PrintStream(log, "UTF-8")) {
                for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                    stream.println(item);
                }
            } catch (IOException e) {
                out("(log not saved: " + e + ")");
            }
            out("app log: " + log.getPath());
        }

        private static File buildDir() {
            return new File("target");
        }

        private static void out(String line) {
            System.out.println(line);
        }
    }
}
