package nz.co.solrovik.skyconrad.skyepg.managers;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.provider.Settings;

import com.briridor.virtuososdk.service.VirtuosoService;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric creates this in place of SkyEPGApplication for each test (it looks for "Test" plus
 * the manifest's application name). One JVM runs many tests, each meant to start like a new
 * process: the app-wide singletons and the in-memory Realm an earlier test made are dropped
 * before the app starts again.
 */
public class TestSkyEPGApplication extends SkyEPGApplication {

    private static final String[] SINGLETONS = {
            "nz.co.solrovik.skyconrad.managers.SkyMasterManager",
            "nz.co.solrovik.skyconrad.managers.SkyConfigManager",
            "nz.co.solrovik.skyconrad.managers.MPXFeedManager",
            "nz.co.solrovik.skyconrad.managers.SCAManager",
            "nz.co.solrovik.vod.auth.UserManager",
            "nz.co.solrovik.vod.auth.LoginManager",
            "nz.co.solrovik.vod.ui.managers.VODChannelManager",
            "nz.co.solrovik.vod.data.sync.SyncService",
            "com.urbanairship.UAirship",
            // a new process has no receivers or subscribers of an earlier test's screens, download
            // handles and syncs
            "androidx.localbroadcastmanager.content.LocalBroadcastManager",
            "org.greenrobot.eventbus.EventBus",
    };

    @Override
    public void onCreate() {
        for (String name : SINGLETONS) {
            dropInstance(name);
        }
        dropRealmStores();
        // Android starts the manifest's content providers before the application; Robolectric
        // does not.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Every device has one; Robolectric's starts without.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60003");
        // The host answers bindService with the manifest's service; Robolectric binds nothing itself.
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, VirtuosoService.class),
                Robolectric.setupService(VirtuosoService.class).onBind(null));
        super.onCreate();
    }

    /**
     * Realm's in-memory stand-in keeps its databases in a static map: a new process starts empty.
     */
    private static void dropRealmStores() {
        try {
            Field stores = Class.forName("io.realm.RealmStore").getDeclaredField("STORES");
            stores.setAccessible(true);
            ((java.util.Map<?, ?>) stores.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets to null each static field of the class that holds its own type.
     */
    private static void dropInstance(String className) {
        try {
            Class<?> type = Class.forName(className);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new IllegalStateException(className, e);
        }
    }
}
