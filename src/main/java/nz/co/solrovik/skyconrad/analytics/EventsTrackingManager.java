/*
 * Singleton that starts the analytics trackers and tells one listener when they have all reported
 * starting. getInstance must run before initTrackers, since initTrackers stores the listener
 * through the static instance field. Each tracker calls onTrackerStarted once its setup ends,
 * whether or not it succeeded, and the listener fires when that count reaches the size of the
 * tracker list. A later initTrackers call starts nothing and calls its own listener straight away.
 */
package nz.co.solrovik.skyconrad.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EventsTrackingManager {
//region Properties

  private static EventsTrackingManager instance;

  private List<Object> trackers;
  /**
   * Number of onTrackerStarted calls so far, compared against trackers.size().
   */
  private int trackersReady;
  private EventsTrackerReadyListener readyListener;

  public int getTrackersReady() {
    return trackersReady;
  }

//endregion

//region Constructor

  private EventsTrackingManager() {
  }

//endregion

//region Methods
// Initialize user trackers
  public void initTrackers(Context context, EventsTrackerReadyListener trackerReadyListener) {
    Log.d("EventsTracker", "Initializing events trackers...");

    if(trackers == null) {
      instance.readyListener = trackerReadyListener;
      trackers = new ArrayList<>();
      trackersReady = 0;
      // GTMTracker finishes its setup asynchronously and calls onTrackerStarted from its result
      // callback.
      trackers.add(GTMTracker.getInstance(context, this));
    }
    else {
      // Runs synchronously whenever the list exists, even if the first start has not finished yet.
      trackerReadyListener.onTrackerReady();
      Log.d("EventsTracker", "All trackers have been set previously, no need to start them again...");
    }
  }


  public static EventsTrackingManager getInstance() {
    Log.d("EventsTracker", "Returning a Singleton instance of EventsTrackingManager");

    if (instance == null) {
      Log.d("EventsTracker", "Creating Singleton of EventsTrackingManager...");
      instance = new EventsTrackingManager();
    }

    else {
      Log.d("EventsTracker", "Single instance already exists. Skipping creation of a new inscance");
    }

    return instance;
  }

  void onTrackerStarted() {
    trackersReady++;

    // With the one GTM tracker, the first call gives 1 == 1 and fires the listener.
    if(trackers.size() == trackersReady) {
      Log.d("EventsTracker", "All trackers have been started with or without errors. Sending callback to the main caller.");
      this.readyListener.onTrackerReady();
    }
  }

}
