package nz.co.solrovik.vod.data.sync;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import nz.co.solrovik.skyconrad.managers.AndroidModule;
import nz.co.solrovik.skyconrad.utils.VODUtils;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SettingSharedPrefData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Singleton that runs the home feed, content, EPG and bookmark syncs and collects their status
 * events from EventBus. The instance is discarded when a run finishes, so the next getInstance
 * builds a new one.
 */
public class SyncService {

    private final static String logTag = "SyncService";

    private static SyncService instance;

    private @Status.SyncStatus String status;

    // the statuses of the ongoing sync operations. Key -> sync tag, Value -> sync operation status
    private Map<String,String> statusByTag = Collections.synchronizedMap(new HashMap<>());

    @Inject
    @Named("allContentSync")
    public @NonNull ContentSync allContentSync;

    @Inject
    public @NonNull EpgSync epgSync;

    @Inject
    public @NonNull
    HomeFeedSync homeFeedSync;

    @Inject
    public @NonNull BookmarkSync bookmarkSync;

    private Context context;

    long lastSyncStartTime;

    private SyncService() {
    }

    /**
     * Returns just an instance of this class. Creating a new one if none is allocated already.
     */
    public static SyncService getInstance() {

        if (instance == null) {
            Log.v(logTag, "Creating a new instance of Sync Service.");
            instance = new SyncService();
        }
        return instance;
    }

    /**
     * This method triggers all of the tasks involved in the synchronisation.
     * @param context The context that was used to start the {link SyncService}
     */
    public void start(Context context) {
        Log.v(logTag, "Starting SyncService");

        // A second start during a run is ignored. Status only leaves IN-PROGRESS when an event
        // ends the run.
        if ("IN-PROGRESS".equals(status)) {
            Log.v(logTag, "Service is already running. Only one instance can run at the same time");
            return;
        }

        initialiseSync(context);

        // Bookmarks sync on every start, even when the full sync is skipped. runSyncTasks then
        // runs it a second time.
        bookmarkSync.sync();

        if (isSyncRequired()) {
            // Taken before the tasks start and saved as the last download time only when every
            // task completes. Time spent syncing therefore does not push the next sync later.
            lastSyncStartTime = System.currentTimeMillis();
            runSyncTasks();
        }
        else {
            finishService();
        }
    }

    private void initialiseSync(Context context) {
        // initialising fields
        status = "IN-PROGRESS";
        this.context = context;
        // Injection has to happen before any sync field is used, because the fields stay null
        // until then.
        SyncServiceComponent component = DaggerSyncServiceComponent.builder().androidModule(new AndroidModule(context)).build();
        component.inject(this);

        // subscribe to EventBus feeds
        if(!EventBus.getDefault().isRegistered(this)) {
            // The guard prevents a second registration, which EventBus rejects with an exception.
            EventBus.getDefault().register(this);
        }
    }

    private void runSyncTasks() {
        homeFeedSync.sync();
        allContentSync.sync();
        epgSync.sync();
        bookmarkSync.sync();
    }

    /**
     * This method subscribes to the EventBus to receive the status from the different sync tasks.
     * @param event The event received.
     */
    @Subscribe
    public synchronized void onSyncEventReceived(@NonNull Status.StatusEvent event) {

        Log.d(logTag, "Event received from child process. Tag: " + event.syncTag + ". Status: " + event.syncStatus);

        // The run completes when the last tag that reported IN-PROGRESS completes. A FAILED from
        // any tag ends the run at once and drops the pending tags. Other statuses are ignored.
        switch (event.syncStatus) {

            case "IN-PROGRESS":
                statusByTag.put(event.syncTag, event.syncStatus);
                break;

            case "FAILED":
                statusByTag.clear();
                status = "FAILED";
                finishUpdatedService();
                break;

            case "COMPLETED":
                statusByTag.remove(event.syncTag);
                if (statusByTag.isEmpty() && "IN-PROGRESS".equals(status)) {
                    SettingSharedPrefData.setLastDownloadTime(instance.context, lastSyncStartTime);
                    // This literal must match the one compared in isSyncRequired. Otherwise every
                    // start performs a full sync.
                    SettingSharedPrefData.setLatestAppVersion(instance.context, "371");
                    status = "COMPLETED";
                    finishUpdatedService();
                }
                break;
        }
    }

    /**
     * FINISH is posted when no sync ran. Clearing instance makes the next getInstance create a
     * fresh service.
     */
    private static void finishService() {
        EventBus.getDefault().post(new ServiceEvent(ServiceEvent.Status.FINISH));

        if(EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().unregister(instance);
        }

        Log.d(logTag, "Finishing service. Final status: " + instance.status);
        instance = null;
    }

    /**
     * UPDATED is posted after a run that completed or failed. The final status stays readable only
     * on the old instance.
     */
    private static void finishUpdatedService() {
        EventBus.getDefault().post(new ServiceEvent(ServiceEvent.Status.UPDATED));

        if(EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().unregister(instance);
        }

        Log.d(logTag, "Updated service. Final status: " + instance.status);
        instance = null;
    }

    /*
        Uses SharedPreference manager to check if the last sync time was longer than updateInterval period of time ago
        or if the last app version number is different to the current version used.
    */
    private boolean isSyncRequired() {
        long lastDownloadTime = SettingSharedPrefData.getLastDownloadTime(context);
        long currTimeStamp = System.currentTimeMillis();

        String lastVersion = SettingSharedPrefData.getLatestAppVersion(context);

        // Interval is in minutes. For example, with updateInterval 60, a sync less than 3,600,000
        // ms ago and a matching stored version skip the run. Failing either condition triggers the
        // run.
        if (((currTimeStamp - lastDownloadTime) < (VODUtils.updateInterval * 60 * 1000)) &&
                lastVersion.equalsIgnoreCase("371")) {
            Log.v(logTag, "Synchronisation is not required. It was already run recently.");
            return false;
        }
        return true;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
