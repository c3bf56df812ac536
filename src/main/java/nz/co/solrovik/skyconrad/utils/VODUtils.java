package nz.co.solrovik.skyconrad.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.managers.SCAManager;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.vod.data.model.Content;
import nz.co.solrovik.vod.data.model.SubContent;
import nz.co.solrovik.vod.playervod.ParentalControlManager;
import nz.co.solrovik.vod.playervod.VODPlayerActivity;

/**
 * Settings and helpers of the VOD side. The URL fields are written from the Tag Manager container
 * by ConfigurationRepositoryImpl when the app starts; until then they are null.
 */
public class VODUtils {

    public static String channelsURL;
    public static String imageryBaseURL;
    public static String webRegistrationURL;
    public static String registrationURL;
    public static String linkUserAccountURL;
    public static String loginURL;
    public static String userDataURL;
    public static String onLineSubsURL;
    public static String renewTokenURL;
    public static String getDevicesURL;
    public static String renameDeviceURL;
    public static String removeDevicesURL;
    public static String MPXTokenUrl;
    public static String homeFeedURL;
    public static String allContentURL;
    public static String epgEventsURL;
    public static String epgSearchUrl;
    public static String getVODStreamingURL;
    public static String forgotPasswordUrl;
    public static String initializeUrl;
    public static String mpxFeedUrl;
    public static String remoteRecordURL;
    public static String occurrencesURL;
    /**
     * Base URL of the MPX bookmark service, read by the bookmark requests.
     */
    public static String bookmark;

    /**
     * Minutes between two syncs of the local database (SyncService).
     */
    public static int updateInterval;

    /**
     * Sent as x-api-key with every request to the platform.
     */
    public static final String SkyGo_API_KEY = "skygo-android-api-key";

    /**
     * A new map on each call, so callers can add their own headers to it.
     */
    public static HashMap<String, String> getGenericHeaders(Context context) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("x-api-key", SkyGo_API_KEY);
        return headers;
    }

    /**
     * How this device names itself to the MPX token service, e.g. "Google Pixel 7 (Android 14)".
     */
    public static String getDeviceDescription() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * A toast, so any context will do, the application's included.
     */
    public static void showMessageToUser(Context context, String message) {
        if (context == null || TextUtils.isEmpty(message)) {
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showNoConnectionError(Activity activity) {
        showMessageToUser(activity, activity.getString(R.string.no_connection_error));
    }

    /**
     * Images the feeds name by a relative path are served from imageryBaseURL; absolute URLs are
     * used as they are. tabKey names the place on screen that shows the image; every place gets
     * the same image here. A null or empty url comes back unchanged.
     */
    public static String getImageURL(String url, String tabKey) {
        if (TextUtils.isEmpty(url) || Uri.parse(url).getScheme() != null || TextUtils.isEmpty(imageryBaseURL)) {
            return url;
        }
        if (imageryBaseURL.endsWith("/") && url.startsWith("/")) {
            return imageryBaseURL + url.substring(1);
        }
        if (!imageryBaseURL.endsWith("/") && !url.startsWith("/")) {
            return imageryBaseURL + "/" + url;
        }
        return imageryBaseURL + url;
    }

    /**
     * Channel logos come from the same imagery service as the other images.
     */
    public static String getChannelLogoURL(String url, String tabKey) {
        return getImageURL(url, tabKey);
    }

    /**
     * The caption of a season tile, e.g. "SEASON 2", or "SEASON 2 EPISODE 5" with an episode
     * number. A null, empty or "0" season gives "".
     */
    public static String createSubStringCatchUpGridItem(String seasonNumber, String episodeNumber) {
        if (TextUtils.isEmpty(seasonNumber) || seasonNumber.equals("0")) {
            return "";
        }
        String text = "SEASON " + seasonNumber;
        if (!TextUtils.isEmpty(episodeNumber) && !episodeNumber.equals("0")) {
            text += " EPISODE " + episodeNumber;
        }
        return text;
    }

    /**
     * Content without a subscription code, or a user without subscriptions, can't be played.
     */
    public static boolean isSubscribedToPlayContent(String subCode, Set<String> subscriptions) {
        return subCode != null && subscriptions != null && subscriptions.contains(subCode);
    }

    /**
     * The not-subscribed dialog, with the link to the provider's site.
     */
    public static void showSubscriptionMessageToUser(Context context) {
        SCAManager.showCannotPlayEventDialog(context);
    }

    /**
     * The subtitle of a series' detail screen: its season and how many episodes it has, e.g.
     * "SEASON 2 - 8 EPISODES".
     */
    public static String createSubStringCatchUpDetailScreen(Content content) {
        int episodes = content.getSubContent() == null ? 0 : content.getSubContent().size();
        String count = episodes + (episodes == 1 ? " EPISODE" : " EPISODES");
        String season = createSubStringCatchUpGridItem(content.getSeasonNumber(), null);
        return season.isEmpty() ? count : season + " - " + count;
    }

    /**
     * Whole days left before the content expires: 0 on its last day, negative once expired. No
     * expiry date counts as never expiring.
     */
    public static int getNumberOfDaysToExpire(Content content) {
        return daysUntil(content.getExpiryDate());
    }

    public static int getNumberOfDaysToExpire(SubContent content) {
        return daysUntil(content.getExpiryDate());
    }

    public static boolean isLastDayToExpire(Content content) {
        return getNumberOfDaysToExpire(content) == 0;
    }

    private static int daysUntil(Date expiryDate) {
        if (expiryDate == null) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.floor((expiryDate.getTime() - System.currentTimeMillis()) / (double) TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Tracks the play of an episode under the event of its section (movies, TV shows, sport, box
     * sets, kids), labelled with the series and episode.
     */
    public static void sendGAPlayEpisodeEvent(Content content, SubContent episode) {
        String event = sectionEvent(content.getSection(), GAUtils.MovieEpisodePlayEvent, GAUtils.TVShowsEpisodePlayEvent,
                GAUtils.SportsEpisodePlayEvent, GAUtils.BoxSetsEpisodePlayEvent, GAUtils.KidsEpisodePlayEvent);
        String label = episode == null ? content.getTitle() : content.getTitle() + " - " + episode.getEpisodeTitle();
        SkyEPGApplication.getApplication().trackEvent(event, GAUtils.VODTapActionString, label);
    }

    /**
     * Tracks a tap on an item of the "more from" rail, under its section's event.
     */
    public static void sendGAMoreFromEvent(Content content) {
        String event = sectionEvent(content.getSection(), GAUtils.MoreFromMoviesEvent, GAUtils.MoreFromTVShowsEvent,
                GAUtils.MoreFromSportsEvent, GAUtils.MoreFromBoxSetsEvent, GAUtils.MoreFromKidsEvent);
        SkyEPGApplication.getApplication().trackEvent(event, GAUtils.VODTapActionString, content.getTitle());
    }

    private static String sectionEvent(String section, String movies, String tvShows, String sport, String boxSets, String kids) {
        if ("tvshows".equalsIgnoreCase(section)) {
            return tvShows;
        } else if ("sport".equalsIgnoreCase(section)) {
            return sport;
        } else if ("boxsets".equalsIgnoreCase(section)) {
            return boxSets;
        } else if ("kids".equalsIgnoreCase(section)) {
            return kids;
        }
        return movies;
    }

    /**
     * Plays the content, streamed (no manifest) or from a downloaded manifest. Content above the
     * user's parental level first asks for the PIN, and plays only once it is given.
     */
    public static void initiateVODPlayBack(Activity activity, Content content, String manifestUrl) {
        afterParentalCheck(activity, content.getRating(), () -> VODPlayerActivity.push(activity, content, manifestUrl));
    }

    public static void initiateVODPlayBack(Activity activity, Content content) {
        initiateVODPlayBack(activity, content, "");
    }

    public static void initiateVODEpisodePlayBack(Activity activity, SubContent episode, Content content, String manifestUrl) {
        afterParentalCheck(activity, episode.getRating(), () -> VODPlayerActivity.push(activity, episode, content, manifestUrl));
    }

    public static void initiateVODEpisodePlayBack(Activity activity, SubContent episode, Content content) {
        initiateVODEpisodePlayBack(activity, episode, content, "");
    }

    private static void afterParentalCheck(Activity activity, String rating, Runnable play) {
        if (ParentalControlManager.eventRequiresParentalPin(activity.getApplication(), rating)) {
            ParentalControlManager.presentCheckParentalPinIfNeededForCurrentEvent(activity, rating, success -> {
                if (success) {
                    play.run();
                }
            });
        } else {
            play.run();
        }
    }
}
