/*
 * Calls a listener at a fixed interval through an Android Handler, passing the milliseconds its
 * Chrono measured between scheduling and firing. Each tick stops the Chrono, reports the delta and
 * schedules the next tick, which restarts the Chrono. stop removes the pending tick.
 */
package com.npaw.youbora.youboralib.utils;

import android.os.Handler;

public class Timer {
    private Handler handler;
    private TimerEventListener listener;
    private Chrono chrono;
    private long interval;
    private boolean running;
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            listener.onTimerEvent(chrono.stop());
            // Reschedules only while running, so a listener that calls stop ends the series after
            // the current tick.
            scheduleNextTick();
        }
    };

    public Timer(TimerEventListener listener, long interval) {
        this.listener = listener;
        this.interval = interval;
        this.chrono = new Chrono();
        // The no-argument Handler binds to the constructing thread's Looper, so that thread needs
        // one, and ticks run on it.
        this.handler = new Handler();
        this.running = false;
    }

    public Timer(TimerEventListener listener) {
        this(listener, 5000);
    }

    public Chrono getChrono() {
        return chrono;
    }

    public void start() {
        // Starting twice does nothing, so ticks never double up; the first tick fires one interval
        // after start.
        if (!this.running) {
            this.running = true;
            scheduleNextTick();
            YBLog.notice("Timer started: every " + this.interval + " ms");
        }
    }

    public void stop() {
        if (this.running) {
            this.running = false;
            handler.removeCallbacks(tickRunnable);
        }
    }

    private void scheduleNextTick() {
        if (this.running) {
            this.chrono.start();
            handler.postDelayed(tickRunnable, this.interval);
        }

    }

    public interface TimerEventListener {
        void onTimerEvent(long delta);
    }

}
