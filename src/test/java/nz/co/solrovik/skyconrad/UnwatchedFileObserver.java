package nz.co.solrovik.skyconrad;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * FileObserver under the tests (robolectric.properties names it). Robolectric's own shadow opens an
 * inotify watch service for each observer and never closes it; every test starts the download
 * SDK, whose key store watches its folder, so one test JVM ran out of the user's inotify
 * instances. No test waits on a file event: observers here watch nothing.
 */
@Implements(FileObserver.class)
public class UnwatchedFileObserver {

    @Implementation
    protected void startWatching() {
    }

    @Implementation
    protected void stopWatching() {
    }
}
