/*
 * Google Tag Manager tracker: the first getInstance loads a container, preferring a saved or
 * network version over the bundled raw resource, and waits up to 5000 ms for the result. The
 * result callback stores the holder in ContainerHolderSingleton, registers the custom macro and
 * tag callbacks on success, and in both cases reports to EventsTrackingManager.onTrackerStarted.
 * Screen views and interactions are pushed as maps onto the Tag Manager data layer, where the
 * 'event' key is what container triggers match on.
 */
package nz.co.solrovik.skyconrad.analytics;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.gtm.ContainerHolderSingleton;

public class GTMTracker {

    private static GTMTracker instance;
    private GTMTracker() {}


    /**
     * Only the first call runs initialize; later calls ignore both arguments and return the
     * existing tracker.
     */
    public static GTMTracker getInstance(Context context, EventsTrackingManager eventsTrackingManager) {
        Log.d("EventsTracker", "Returning single instance of GTM Tracker.");

        if(instance == null) {
            Log.d("EventsTracker", "Creating Singleton of GTM Tracker...");
            instance = new GTMTracker();
            instance.initialize(context, eventsTrackingManager);
        }

        else {
            Log.d("EventsTracker", "Singleton already exists. Creation skipped.");
        }

        return instance;
    }


    public void trackScreenView(Context context, String screenName) {
        Log.d("EventsTracker", "ScreenView tracking requested. Sending signal to GTM Tracker. Screen name: " + screenName);
        TagManager.getInstance(context).getDataLayer().push(DataLayer.mapOf("event", "openScreen", "screenName", screenName));
    }


    public void trackInteraction(Context context, String eventLabel, String eventAction, String videoTitle) {
        // eventLabel becomes the event name, while videoTitle is sent under the 'eventLabel' key
        // and eventAction under 'eventAction'.
        TagManager.getInstance(context).getDataLayer().push(DataLayer.mapOf("event", eventLabel, "eventLabel", videoTitle, "eventAction", eventAction));
    }



    /**
     * Always returns true and logs on each call.
     */
    public boolean isEnabled() {
        Log.d("EventsTracker", "GTM Tracker is enabled. Events will be pushed to GTM");
        return true;
    }



//region Setup

    private void initialize(Context context, EventsTrackingManager eventsTrackingManager) {
        Log.d("EventsTracker", "Initializing GTM Tracker.");

        TagManager tagManager = TagManager.getInstance(context);
        tagManager.setVerboseLoggingEnabled(true);

        // Falls back to the bundled default container resource when no saved or network version is
        // available.
        PendingResult<ContainerHolder> pending = tagManager.loadContainerPreferNonDefault("GTM-XXXXXXX", R.raw.gtm_pmmp94);
        // The callback also runs when the 5000 ms timeout expires, with a holder whose status is
        // not success, so the manager is still told this tracker started.
        pending.setResultCallback(result -> { onContainerHolderReady(eventsTrackingManager, result); }, 5000, TimeUnit.MILLISECONDS);

    }


    /**
     * The holder is stored before the status check, so it is shared even when loading failed. On
     * failure the manager is still told the tracker started, so its caller is not left waiting.
     */
    private static void onContainerHolderReady(EventsTrackingManager eventsTrackingManager, ContainerHolder containerHolder) {
        ContainerHolderSingleton.setContainerHolder(containerHolder);
        Container container = containerHolder.getContainer();
        Status status = containerHolder.getStatus();

        if (!status.isSuccess()) {
            Log.e("EventsTracker", "GTM Tracker failed to initialize.");
            eventsTrackingManager.onTrackerStarted();
            return;
        }

        Log.d("EventsTracker", "GTM Tracker started successfully.");

        // Registers on the current container now; the listener registers again on each newly
        // available container, because the callbacks belong to a single Container instance.
        ContainerAvailableHandler.registerCallbacks(container);
        containerHolder.setContainerAvailableListener(new ContainerAvailableHandler());

        eventsTrackingManager.onTrackerStarted();
    }



    //endregion



//region Helpers

    static class CustomFunctionTagCallback implements Container.FunctionCallTagCallback {
        private CustomFunctionTagCallback() {}

        @Override
        public void execute(String name, Map<String, Object> parameters) {
            // At least one Custom Function tag executed;
            Log.i("EventsTracker", "Custom function call tag :" + name + " is fired.");
        }
    }


// The container loads and returns the counter that is incremented or the remainder of dividing key1 by key2.
    static class IncrementModMacroCallback implements Container.FunctionCallMacroCallback {
        /**
         * Each registration gets its own instance, so this counter is only advanced by calls made
         * under the name 'increment'.
         */
        private int counter = 0;

        private IncrementModMacroCallback() {}

        @Override
        public Object getValue(String name, Map<String, Object> parameters) {

            if ("increment".equals(name)) {
                // Pre-increment, so the first call returns 1.
                return ++counter;
            }
            else if ("mod".equals(name)) {
                // key1 must arrive as a Long and key2 as a numeric String; for example, key1 17
                // and key2 "5" give 2. A missing key or another type throws, and key2 "0" throws
                // ArithmeticException.
                long dividend = (Long) parameters.get("key1");
                int divisor = Integer.valueOf((String) parameters.get("key2"));
                return dividend % divisor;
            }
            else {
                throw new IllegalArgumentException("Custom macro name: " + name + " is not supported.");
            }

        }
    }


    static class ContainerAvailableHandler implements ContainerHolder.ContainerAvailableListener {

        private ContainerAvailableHandler() {}

        @Override
        public void onContainerAvailable(ContainerHolder holder, String containerVersion) {
            // Called when a newer container version is loaded; that new Container starts without
            // the custom callbacks.
            registerCallbacks(holder.getContainer());
        }


        static void registerCallbacks(Container container) {
            // Register two custom function call macros 'increment' and 'mod'.
            container.registerFunctionCallMacroCallback("increment", new IncrementModMacroCallback());
            container.registerFunctionCallMacroCallback("mod", new IncrementModMacroCallback());
            // Register a custom function call tag.
            container.registerFunctionCallTagCallback("custom_tag", new CustomFunctionTagCallback());
        }
    }


//endregion

}
