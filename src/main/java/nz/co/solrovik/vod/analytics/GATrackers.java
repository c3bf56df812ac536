package nz.co.solrovik.vod.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import nz.co.solrovik.skyconrad.R;

/**
 * A class that tracks and share all the google analytics trackers for the app
 */
public final class GATrackers {
    
    /**
     * List of all tracker types
     */
    public enum Target {
        APP
    }
    
    private static GATrackers instance = null;
    
    /**
     * Initialize the manager with the application context
     * This must be called before {@link #getInstance()} can work
     * @param context The application context
     */
    public synchronized static void initialize(Context context) {
        if(instance != null){
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }
        
        instance = new GATrackers(context);
    }
    
    /**
     * Get the singleton instance of this class so it can be used product-wide
     * @return the loaded instance of the class
     */
    public synchronized static GATrackers getInstance() {
        if(instance == null){
            throw new IllegalStateException("Call initialize() before getInstance()");
        }
        
        return instance;
    }
    
    private final Context appContext;
    
    private final Map<Target, Tracker> trackers = new HashMap<>();
    
    private GATrackers(Context context) {
        appContext = context.getApplicationContext();
    }
    
    /**
     * Gets the requested tracker according to the target specified
     * The tracker is lazy-loaded so is only initialized when asked
     * @param trackerId The target type of tracker
     * @return The requested tracker
     */
    public synchronized Tracker get(Target trackerId) {
        if (!trackers.containsKey(trackerId)) {
            
            switch (trackerId) {
                case APP:
                    // Get tracker.
                    Tracker tracker = GoogleAnalytics.getInstance(appContext).newTracker(R.xml.global_tracker);
                    trackers.put(trackerId, tracker);
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled analytics target " + trackerId);
            }
        }
        
        return trackers.get(trackerId);
    }
    
}
