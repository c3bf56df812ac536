package nz.co.solrovik.skyconrad;

import android.os.FileObserver;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;

/**
 * Robolectric's FileObserver opens an inotify instance for each observer and never closes it. The
 * download SDK's key store makes one observer in every test's application, so one JVM running the
 * suite reaches the machine's limit of 128 instances. This one closes the earlier tests' observers
 * when the next test's application starts (a new process has none).
 */
@Implements(FileObserver.class)
public class ClosingFileObserverShadow extends ShadowFileObserver {

    private static final List<ClosingFileObserverShadow> OPEN = new ArrayList<>();

    public ClosingFileObserverShadow() {
        synchronized (OPEN) {
            OPEN.add(this);
        }
    }

    public static void closeAll() {
        synchronized (OPEN) {
            for (ClosingFileObserverShadow observer : OPEN) {
                observer.stopWatching();
                try {
                    Field watchService = ShadowFileObserver.class.getDeclaredField("watchService");
                    watchService.setAccessible(true);
                    ((WatchService) watchService.get(observer)).close();
                } catch (ReflectiveOperationException | IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            OPEN.clear();
        }
    }
}
