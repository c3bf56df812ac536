/*
 * Runs the app's data jobs against a Backend started fresh for each test, using Robolectric's
 * application. setUp gives the device an ANDROID_ID, sets up Realm and Firebase when the
 * application is not SkyEPGApplication, builds a Dagger component over that application and
 * registers for ServiceEvents, whose statuses collect in syncEvents. Each test first loads the
 * configuration so the VODUtils URLs point at the backend, then may sign in through LoginManager
 * and start SyncService. The tests wait with idleUntil, which idles the main looper between polls.
 * tearDown unregisters, shuts the backend down and clears the singletons so the next test builds
 * them again.
 */
package nz.co.solrovik.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import backend.Backend;

import com.google.firebase.FirebaseApp;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import nz.co.solrovik.common.injection.component.ApplicationComponent;
import nz.co.solrovik.common.injection.component.DaggerApplicationComponent;
import nz.co.solrovik.common.injection.module.ApplicationModule;
import nz.co.solrovik.common.injection.module.CommonModule;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.VODUtils;
import nz.co.solrovik.vod.analytics.GATrackers;
import nz.co.solrovik.vod.auth.LoginManager;
import nz.co.solrovik.vod.auth.LoginRequestDataDTO;
import nz.co.solrovik.vod.auth.UserManager;
import nz.co.solrovik.vod.data.dao.BookmarkDao;
import nz.co.solrovik.vod.data.dao.ContentDao;
import nz.co.solrovik.vod.data.model.Bookmark;
import nz.co.solrovik.vod.data.model.Content;
import nz.co.solrovik.vod.data.sync.ServiceEvent;
import nz.co.solrovik.vod.data.sync.SyncService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The data jobs against the backend stand-in, joined as the app joins them: the Tag Manager
 * container sets the endpoints, a sign-in stores the session, the sync fills the catalogue and
 * sends unsynced bookmarks.
 */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

    /**
     * A new server per test, shut down in tearDown; its url() is what the configuration's
     * endpoints are checked against.
     */
    private Backend backend;
    private Application app;
    private ApplicationComponent component;
    /**
     * JUnit makes a new test object per test, so this list starts empty each time; onServiceEvent
     * appends to it in the order events arrive.
     */
    private final List<ServiceEvent.Status> syncEvents = new ArrayList<>();

    @Before
    public void setUp() {
        backend = Backend.startForApp();
        app = RuntimeEnvironment.getApplication();
        // A device has an ANDROID_ID; Robolectric's starts empty.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6a7b8");
        if (!(app instanceof SkyEPGApplication)) {
            // What SkyEPGApplication.initializeServices does first, when the manifest does not name it.
            Realm.init(app);
            // Realm.getDefaultInstance in the bookmark tests opens this default configuration.
            Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("jobs").schemaVersion(3L).build());
            FirebaseApp.initializeApp(app);
        }
        // Built per test over this test's application; the tests reach the configuration
        // repository and the logged-in check through it.
        component = DaggerApplicationComponent.builder()
                .applicationModule(new ApplicationModule(app))
                .commonModule(new CommonModule())
                .build();
        // EventBus.getDefault is shared by the whole JVM, so tearDown unregisters this object
        // before the next test registers its own.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        backend.shutdown();
        // Runs after every test as well as once before the class, so no test starts with a
        // singleton created by an earlier one.
        forgetSingletons();
    }

    /**
     * Robolectric creates the application again for each test in one JVM; the app's singletons
     * live for a process, so each test starts without them.
     */
    @BeforeClass
    public static void forgetSingletons() throws Exception {
        // Each of the four classes must declare a static field named instance; getDeclaredField
        // throws NoSuchFieldException otherwise, failing the run.
        for (Class<?> type : new Class<?>[]{GATrackers.class, UserManager.class, LoginManager.class, SyncService.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // The receiver is null because the field is static.
            instance.set(null, null);
        }
    }

    @Subscribe
    public void onServiceEvent(ServiceEvent event) {
        syncEvents.add(event.getStatus());
    }

    /**
     * Polls at most 1500 times, each time running the main looper's queued tasks and then sleeping
     * 20 ms, so about 30 s plus the work done; it stops as soon as done holds and fails with
     * "timed out" if it never does.
     */
    private static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the wait as a test failure instead of being
                // swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private void loadConfiguration() {
        List<Object> loaded = new ArrayList<>();
        // The configuration's arrival is the only signal used; the wait ends once the list holds
        // one item.
        component.configurationRepositroy().initialise().subscribe(configuration -> loaded.add(configuration));
        idleUntil(() -> !loaded.isEmpty());
    }

    private boolean signIn(String email, String password) {
        // setup() takes the activity through create, start and resume, which is why a sync can
        // start from its resume.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LoginRequestDataDTO request = new LoginRequestDataDTO();
        request.setUsername(email);
        request.setPassword(password);
        request.setDeviceID("test-device");
        request.setDeviceDetails("test");
        request.setDeviceIP("127.0.0.1");
        List<Boolean> result = new ArrayList<>();
        // Only onLoginPerformed matters here; onUserDataReceived is left empty, so the result is
        // known before any user data arrives.
        LoginManager.getInstance(activity).login(activity, request, new LoginManager.OnLoginPerformedListener() {
            @Override
            public void onLoginPerformed(boolean isSuccess, String errorMsg) {
                result.add(isSuccess);
            }

            @Override
            public void onUserDataReceived(boolean isSuccess) {
            }
        });
        idleUntil(() -> !result.isEmpty());
        // The first reported outcome is the sign-in result.
        return result.get(0);
    }

    @Test
    public void tagManagerContainerSetsTheEndpoints() {
        loadConfiguration();

        assertEquals(backend.url() + "/auth/login", VODUtils.loginURL);
        assertEquals(backend.url() + "/vod/content", VODUtils.allContentURL);
    }

    @Test
    public void signInStoresTheSessionThatCountsAsLoggedIn() {
        loadConfiguration();
        // blockingGet waits for the check's single answer; before any sign-in no session is
        // stored, so it must be false.
        assertFalse(component.IsUserLoggedInUseCase().isUserLoggedIn().blockingGet());

        assertTrue(signIn("viewer@example.com", "harbour123"));

        assertTrue(component.IsUserLoggedInUseCase().isUserLoggedIn().blockingGet());
    }

    @Test
    public void wrongPasswordIsRefusedAndStoresNoSession() {
        loadConfiguration();

        assertFalse(signIn("viewer@example.com", "wrong"));
        assertFalse(component.IsUserLoggedInUseCase().isUserLoggedIn().blockingGet());
    }

    @Test
    public void catalogueSyncStoresContentThatContentDaoFinds() {
        loadConfiguration();

        SyncService.getInstance().start(app);
        // Both must hold: an UPDATED status alone does not end the wait until S2001 can also be
        // read back.
        idleUntil(() -> syncEvents.contains(ServiceEvent.Status.UPDATED)
                && new ContentDao().viewById("S2001") != null);

        Content show = new ContentDao().viewById("M1001");
        assertEquals("The Long Harbour", show.getTitle());
        // Besides being found, S2001 must come back with sub-content attached.
        assertFalse(new ContentDao().viewById("S2001").getSubContent().isEmpty());
    }

    @Test
    public void bookmarkSyncSendsUnsyncedBookmarks() {
        loadConfiguration();
        assertTrue(signIn("viewer@example.com", "harbour123"));
        BookmarkDao bookmarks = new BookmarkDao();
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> r.copyToRealmOrUpdate(new Bookmark("M1001", null, 1L, 2L, 60000L, 600000L)));
        }
        // The bookmark was just written and not yet sent, so it is the one unsynced entry.
        assertEquals(1, bookmarks.getUnsyncedBookmark().size());
        // The resume of signIn's activity started a sync before the session existed; a start during
        // it is ignored.
        idleUntil(() -> !syncEvents.isEmpty());

        // Started only after the sync from the activity's resume has reported, so this start is
        // not ignored.
        SyncService.getInstance().start(app);

        idleUntil(() -> new BookmarkDao().getUnsyncedBookmark().isEmpty());
        // The bookmark is still there once nothing is unsynced, so sending it does not remove it.
        assertNotNull(new BookmarkDao().getBookmarkByContentId("M1001"));
    }

    @Test
    public void aBookmarkTheBackendRefusesStaysUnsynced() {
        loadConfiguration();
        assertTrue(signIn("viewer@example.com", "harbour123"));
        try (Realm realm = Realm.getDefaultInstance()) {
            // a programme the catalogue no longer has: the backend answers 400
            realm.executeTransaction(r -> r.copyToRealmOrUpdate(new Bookmark("X9999", null, 1L, 2L, 60000L, 600000L)));
        }
        // As in the previous test, waits for the sync the sign-in activity started before starting
        // another.
        idleUntil(() -> !syncEvents.isEmpty());

        SyncService.getInstance().start(app);

        // Waits until the backend has recorded the bookmark POST, then a further 2000 ms of looper
        // idling so the refusal is handled before the count is read.
        idleUntil(() -> backend.calls().contains("POST mpx/bookmark"));
        long answered = System.currentTimeMillis() + 2000;
        idleUntil(() -> System.currentTimeMillis() > answered);
        // The refused bookmark is still the one unsynced entry.
        assertEquals(1, new BookmarkDao().getUnsyncedBookmark().size());
    }
}
