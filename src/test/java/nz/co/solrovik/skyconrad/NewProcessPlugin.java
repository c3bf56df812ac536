package nz.co.solrovik.skyconrad;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Robolectric creates the application anew for every test, in one JVM; a device does so once per process. The
 * analytics trackers refuse a second initialisation in one process, so each test's application starts from a
 * fresh process's state of them.
 */
public class NewProcessPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            Field instance = Class.forName("nz.co.solrovik.vod.analytics.GATrackers", true,
                    Thread.currentThread().getContextClassLoader()).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
