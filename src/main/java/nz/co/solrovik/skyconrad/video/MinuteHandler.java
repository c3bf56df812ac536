package nz.co.solrovik.skyconrad.video;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls back on the main thread each time the wall clock enters a new minute, from start() until
 * stop().
 */
public class MinuteHandler {

    public interface MinuteCallback {
        void onMinute();
    }

    private static final long MINUTE_MS = 60 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MinuteCallback callback;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Scheduled first, so a stop() called from onMinute removes it.
            scheduleNext();
            callback.onMinute();
        }
    };

    public MinuteHandler(MinuteCallback callback) {
        this.callback = callback;
    }

    /**
     * Starting again only moves the next call to the coming minute change.
     */
    public void start() {
        handler.removeCallbacks(tick);
        scheduleNext();
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }

    private void scheduleNext() {
        handler.postDelayed(tick, MINUTE_MS - System.currentTimeMillis() % MINUTE_MS);
    }
}
