/*
 * Holds channel, rating and reseller configuration taken from a config response and answers
 * lookups on it. loadConfigDataFromGTM fills the per-instance state in a fixed order: channels,
 * then ratings, then resellers. Until it runs, subscription checks return false and getRatings
 * falls back to ratings saved in shared preferences. Rating lookups turn a rating string into a
 * numeric rating id and default to the highest id known. isSubscribedToEventChannel matches the
 * channel's subscription code against the subscriptions in UserManager's current user data.
 */
package nz.co.solrovik.skyconrad.managers;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nz.co.solrovik.skyconrad.model.ChannelRating;
import nz.co.solrovik.skyconrad.model.MPXChannelData;
import nz.co.solrovik.skyconrad.model.UserDataModel;
import nz.co.solrovik.skyconrad.network.response.config.ConfigChannelResponse;
import nz.co.solrovik.skyconrad.network.response.config.ConfigRatingResponse;
import nz.co.solrovik.skyconrad.network.response.config.ConfigResellersResponse;
import nz.co.solrovik.skyconrad.network.response.config.ConfigResponse;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;
import nz.co.solrovik.vod.auth.UserManager;

public class SkyConfigManager {

    private static SkyConfigManager instance;

    public static String defaultChannelID;

    public static String watchListApiEndpoint;

    public static String watershedRestrictionDefault;

    public static int maxWatchlistItems;

    public static int autoPlayEndBoardThreshold = 15;

    public static int autoPlayEndBoardPercentage = 1;

    public static int registerDeviceLimit;

    public static int watchlistHomeThresholdPhone;

    public static int watchlistHomeThresholdTablet;

    public static int watershedStart;

    public static int watershedStop;

    public static String rightnowUrlFAQ;

    public static String rightnowUrlFeedback;

    public static String termsConditionsLink;

    public static String termsConditionsMessage;

    /**
     * Comma-separated ids of every configured channel, in config order; rebuilt from empty on each
     * storeChannels call.
     */
    public String skyGoChannelIds = "";

    public ArrayList<HashMap<String, String>> mResellerDictionaries;

    public List<ConfigChannelResponse> channelsFromConfig;

    /**
     * Maps channel id to its order value; only channels that have both an id and an order are
     * present.
     */
    HashMap<String, String> channelOrders;

    /**
     * Maps channel id to its subscription code. It stays null until channels are stored, and while
     * null every subscription check returns false.
     */
    private HashMap<String, String> subscriptionCodes;

    public static SkyConfigManager getInstance() {
        if (instance == null) {
            instance = new SkyConfigManager();
        }

        return instance;
    }

    public void loadConfigDataFromGTM(Context context, ConfigResponse configDetail) {

        storeChannels(configDetail.getChannels());
        storeRatings(context, configDetail.getRatings());
        storeResellerDictionaries(configDetail.getCustomerType());
    }

    /**
     * Replaces the reseller list with one map per non-null entry, keyed "value", "name" and
     * "linkingType".
     */
    private void storeResellerDictionaries(List<ConfigResellersResponse> customerType) {

        ArrayList<HashMap<String, String>> resellerDictionaries = new ArrayList<>();

        for (ConfigResellersResponse resellerInfo : customerType) {
            if (resellerInfo == null) {
                continue;
            }

            HashMap<String, String> dictionary = new HashMap<>();
            dictionary.put("value", resellerInfo.getValue());
            dictionary.put("name", resellerInfo.getName());
            dictionary.put("linkingType", resellerInfo.getLinkingType());

            resellerDictionaries.add(dictionary);
        }
        mResellerDictionaries = resellerDictionaries;
    }

    /**
     * Copies each rating into a ChannelRating and drops any that lacks a value, id or description.
     * The list is saved to shared preferences before it is cached, so getRatings can reload it
     * when config has not been loaded in this process.
     */
    private void storeRatings(Context context, List<ConfigRatingResponse> ratings) {
        ArrayList<ChannelRating> ratingList = new ArrayList<>();

        for (int i = 0; i < ratings.size(); i++) {
            ConfigRatingResponse ratingResponse = ratings.get(i);
            String description = ratingResponse.getDescription();
            String id = ratingResponse.getId();
            String value = ratingResponse.getRating();

            ChannelRating rating = new ChannelRating();
            rating.setRatingDescription(description);
            rating.setRatingId(id);
            rating.setRatingValue(value);

            if (rating.getRatingValue() == null || id == null || rating.getRatingDescription() == null) {
                continue;
            }
            ratingList.add(rating);
        }
        SkySharedPrefData.setRatings(context, ratingList);

        this.ratings = ratingList;
    }

    private List<ChannelRating> ratings;

    /**
     * Returns the cached list, reading it from shared preferences on first use when no config has
     * been stored yet.
     */
    public List<ChannelRating> getRatings(Context context) {
        if (ratings == null) {
            ratings = SkySharedPrefData.getRatings(context);
        }
        return ratings;
    }

    public void setRatings(ArrayList<ChannelRating> ratings) {
        this.ratings = ratings;
    }

    private void storeChannels(List<ConfigChannelResponse> channels) {
        this.channelsFromConfig = channels;
        HashMap<String, String> mChannelOrderDictionary = new HashMap<>();
        HashMap<String, String> subscriptionCodeDictionary = new HashMap<>();

        Log.d("MPXChannel", "Channel size from initialize/v2 in loadChannels(): " + channels.size());

        // Reset so that a second config load does not append to the previous ids.
        skyGoChannelIds = "";

        for (int i = 0; i < channels.size(); i++) {
            ConfigChannelResponse channel = channels.get(i);

            // The last id gets no trailing comma, e.g. ids A, B, C give "A,B,C".
            if (i == (channels.size() - 1)) {
                skyGoChannelIds += channel.getId();
            } else {
                skyGoChannelIds += channel.getId() + ",";
            }

            String channelID = channel.getId();
            String order = channel.getOrder();
            String subscriptionCode = channel.getSubscriptionCode();

            // A subscription code is only recorded when the channel also has an order, so a
            // channel with no order counts as unsubscribed.
            if (channelID != null && order != null) {
                mChannelOrderDictionary.put(channelID, order);
                if (subscriptionCode != null) {
                    subscriptionCodeDictionary.put(channelID, subscriptionCode);
                }
            }
        }
        channelOrders = mChannelOrderDictionary;
        subscriptionCodes = subscriptionCodeDictionary;
    }

    /**
     * Maps a rating string to its numeric id using the part before the first dash, e.g. "M-V"
     * looks up "M". If that part is empty, the default rating of the channel stored under eventID
     * in MPXFeedManager is used instead. With ratings G=1, PG=2, M=3, "M" returns 3, an unmatched
     * "R18" also returns 3 as the highest id, and an empty rating list returns 0.
     */
    public int intRatingIdForRatingValueString(Context context, String eventID, String rating) {

        String ratingValue = rating.split("-")[0];

        if ((ratingValue == null || ratingValue.length() == 0)) {
            MPXChannelData eventChannel = MPXFeedManager.getInstance(context).mMPXChannelDataDictionary.get(eventID);
            if (null != eventChannel && null != eventChannel.getDefaultRating()) {
                ratingValue = eventChannel.getDefaultRating();
            }
        }
        int maxRatingId = 0;

        for (ChannelRating item : getRatings(context)) {
            // we found it.
            if (item.getRatingValue().equals(ratingValue)) {
                return Integer.parseInt(item.getRatingId());
            } else if (Integer.parseInt(item.getRatingId()) > maxRatingId) {
                maxRatingId = Integer.parseInt(item.getRatingId());
            }
        }
        // default to the highest rating id.
        return maxRatingId;
    }

    /**
     * Same lookup without the channel-default fallback; the part before the dash is compared
     * exactly as it is.
     */
    public int intRatingIdForRatingValueString(Context context, String rating) {
        String ratingValue = rating.split("-")[0];
        int maxRatingId = 0;

        for (ChannelRating item : getRatings(context)) {
            // we found it.
            if (item.getRatingValue().equals(ratingValue)) {
                return Integer.parseInt(item.getRatingId());
            } else if (Integer.parseInt(item.getRatingId()) > maxRatingId) {
                maxRatingId = Integer.parseInt(item.getRatingId());
            }
        }
        // default to the highest rating id.
        return maxRatingId;
    }

    /**
     * True only when channels have been stored, the channel has a subscription code and the user
     * data's subscriptions contain that code.
     */
    private boolean isSubscribedToChannelId(String channelID, UserDataModel userData) {
        boolean isSubscribed = false;
        if (null == subscriptionCodes) {
            return false;
        }

        String itemSubscription = subscriptionCodes.get(channelID);
        if (null != itemSubscription && null != userData && userData.getSubscriptions().contains(itemSubscription)) {
            isSubscribed = true;
        }
        return isSubscribed;
    }

    /**
     * Combines the singleton's stored config with the current user data from UserManager.
     */
    public static boolean isSubscribedToEventChannel(String channelID, Context context) {
        return SkyConfigManager.getInstance().isSubscribedToChannelId(channelID, UserManager.getInstance(context).getUserData());
    }
}
