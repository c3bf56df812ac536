/*
 * Acts as a process-wide entry point that owns the channel DatabaseManager, a channel logo bitmap
 * cache and the most recent Context. It starts channel loading, event search and the
 * forgot-password page. Channel loading passes the channels held by SkyConfigManager to
 * ChannelConfigLoader, so config must be loaded first. Search results arrive asynchronously
 * through NotificationCenter rather than as a return value.
 */
package nz.co.solrovik.skyconrad.managers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.model.Channel;
import nz.co.solrovik.skyconrad.model.ChannelGroup;
import nz.co.solrovik.skyconrad.network.retrofit.request.SearchRequest;
import nz.co.solrovik.skyconrad.utils.NotificationCenter;
import nz.co.solrovik.skyconrad.utils.VODUtils;

import unnamed.ChannelConfigLoader;

public class SkyMasterManager {

    private static SkyMasterManager instance;

    private Context context;

    public DatabaseManager mDatabaseManager;

    public Context runningContext;

    public String mChannelIdsFilterString;

    private HashMap<String, Bitmap> channelLogoCache;

    public static boolean FIRST_TIME_APP_STARTING = false;

    /**
     * Synchronized so that concurrent first calls build only one instance. Each later call
     * replaces the stored context with the caller's, while the DatabaseManager keeps the context
     * it was built with.
     */
    public static synchronized SkyMasterManager getInstance(final Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        //lazy initialize the manager so it's not constructed unless needed
        if (instance == null) {
            instance = new SkyMasterManager(context);
        } else {
            // update the context to the latest caller
            instance.context = context;
        }

        return instance;
    }

    private SkyMasterManager(Context inContext) {
        context = inContext;
        channelLogoCache = new HashMap<>();

        mDatabaseManager = new DatabaseManager(context);
    }

    /**
     * The argument is only checked for null; loading uses the context held by the singleton.
     */
    public void startDownloadFlow(final Context context) {

        if (context == null) {
            throw new NullPointerException("Context is null");
        }

        loadChannelsFromConfig();
    }

    /**
     * Clears before saving, so the stored channels are replaced rather than merged.
     */
    public void saveChannels(Channel[] allChannels) {
        mDatabaseManager.clearChannels();
        mDatabaseManager.saveChannels(allChannels);
    }

    /**
     * Returns the device's current time from Calendar.getInstance().
     */
    public static Calendar getSynchronisedDateTime() {
        return Calendar.getInstance();
    }

    public Channel[] getAllChannelsFromDatabase() {
        return mDatabaseManager.getAllChannels();
    }

    public Channel getChannelForId(String channelID) {
        return mDatabaseManager.getChannelForId(channelID);
    }

    public Channel[] getChannelsInChannelGroupFromDatabase(ChannelGroup channelGroup) {
        return mDatabaseManager.getChannelsForGroup(channelGroup);
    }

    /**
     * Hands out the cache map itself, so callers read and fill it in place.
     */
    public HashMap<String, Bitmap> getChannelLogo() {
        return channelLogoCache;
    }

    public void searchEvents(final Context context, final String search,
                             final int page, final int pageSize, final String sortBy,
                             final String genreFilter, final String typeFilter) {

        if (context == null) {
            throw new NullPointerException("Context is null");
        }

        // A null search does nothing and posts no notification.
        if (search != null) {
            Log.v("SearchEPG", "About to search");
            (new SearchRequest(context, search, page, pageSize, sortBy, genreFilter, typeFilter)).getData()
                    .subscribe(result -> {
                                Log.v("SearchEPG", "Success searching content");
                                NotificationCenter.postNotification(context.getResources().getString(R.string.search_notification), result);
                            },
                            throwable -> {
                                throwable.printStackTrace();
                                // Failures post under the same notification name with a null
                                // payload, so listeners must treat null as a failed search.
                                NotificationCenter.postNotification(context.getResources().getString(R.string.search_notification), null);
                            });
        }
    }

    public void userForgotPassword() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        // The new-task flag is needed because the stored context may not be an Activity.
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browserIntent.setData(Uri.parse(VODUtils.forgotPasswordUrl));
        context.startActivity(browserIntent);
    }

    private void loadChannelsFromConfig() {
        // Reads channelsFromConfig at call time; it stays null until SkyConfigManager has stored
        // channels.
        ChannelConfigLoader.loadChannels(context, SkyConfigManager.getInstance().channelsFromConfig);
    }
}
