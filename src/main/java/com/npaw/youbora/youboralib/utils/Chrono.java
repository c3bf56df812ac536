/*
 * Measures elapsed milliseconds on a monotonic clock. Start and stop instants are nullable Longs
 * so an unset time can be told apart.
 */
package com.npaw.youbora.youboralib.utils;

public class Chrono {
    private Long startTime;
    private Long stopTime;

    public void start() {
        setStartTime(Chrono.getNow());
        // Clearing the stop time marks the chrono as running and forgets any earlier stop.
        setStopTime(null);
    }

    public long stop() {
        setStopTime(Chrono.getNow());
        return getDeltaTime();
    }

    public long getDeltaTime() {
        return getDeltaTime(true);
    }

    /**
     * Returns -1 before any start. While running, the default overload stops the chrono, and
     * passing false reads without stopping. E.g. started at 1000 and read at 1250 gives 250 either
     * way.
     */
    public long getDeltaTime(boolean stopIfRunning) {
        if (getStartTime() == null)
            return -1;
        else if (getStopTime() == null)
            return stopIfRunning ? stop() : calculateDelta(getStartTime(), Chrono.getNow());
        else
            return calculateDelta(getStartTime(), getStopTime());
    }

    //Getters and setters
    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getStopTime() {
        return stopTime;
    }

    public void setStopTime(Long stopTime) {
        this.stopTime = stopTime;
    }

    //Static utils
    public static long getNow() {
        // Milliseconds from an arbitrary origin, meaningful only as differences, not as wall-clock
        // time.
        return System.nanoTime() / 1000000L;
    }

    private static long calculateDelta(long start, long stop) {
        return stop - start;
    }
}
