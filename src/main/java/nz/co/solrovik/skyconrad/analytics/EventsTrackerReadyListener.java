/*
 * Callback the analytics manager invokes once every tracker it started has reported back.
 */
package nz.co.solrovik.skyconrad.analytics;

public interface EventsTrackerReadyListener {
    void onTrackerReady();
}
