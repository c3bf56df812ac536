package nz.co.solrovik.skyconrad;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Robolectric creates the application anew for every test, in one JVM; a device does so once per process. The
 * analytics trackers refuse a second initialisation in one process, so each test's application starts from a
 * fresh process's state of them. Retrofit hands its callbacks to the main thread only on Android's VM, which it
 * tells by name; Robolectric runs on a plain JVM, so Retrofit is first loaded under that name, as on a device.
 */
public class NewProcessPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        try {
            Field instance = Class.forName("nz.co.solrovik.vod.analytics.GATrackers", true, loader).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
