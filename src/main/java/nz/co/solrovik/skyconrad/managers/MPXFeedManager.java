/*
 * Turns a media feed response into per-channel stream and logo URLs, plus promo image URLs, kept
 * in a process-wide instance. loadMPXData builds a fresh list and map, keeps only channels that
 * have a stream URL and an order in SkyConfigManager's channelOrders, and sorts them by that
 * order. It then swaps them in and drops the cached channel group. The URL lookups read the map,
 * while commaSeperatedChannelIds and skyGOChannelGroup read the sorted list, so all of them
 * reflect the latest load. Before any load, they return null, an empty string and a group built
 * from that string.
 */
package nz.co.solrovik.skyconrad.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.model.ChannelGroup;
import nz.co.solrovik.skyconrad.model.MPXChannelData;
import nz.co.solrovik.skyconrad.network.response.mpx.MPXMediaContentResponse;
import nz.co.solrovik.skyconrad.network.response.mpx.MPXResponse;

public class MPXFeedManager {
    /**
     * The first caller's Context is kept for the life of the instance; later calls ignore their
     * argument.
     */
    private static MPXFeedManager instance;

    public static MPXFeedManager getInstance(Context context) {
        if (instance == null) {
            instance = new MPXFeedManager(context);
        }
        return instance;
    }

    /**
     * Keyed by the feed's channel id, and holds the same objects as channelDataList.
     */
    public HashMap<String, MPXChannelData> mMPXChannelDataDictionary;

    /**
     * Set only from feed entries that have no channel id; each stays null until such an entry
     * carries the matching asset type.
     */
    public String mPortraitPromoImageUrl;
    public String mLandscapePromoImageUrl;
    public String mLandscapeSpecialPromoImageUrl;
    public String mPortraitSpecialPromoImageUrl;

    private ArrayList<MPXChannelData> channelDataList;
    private ChannelGroup channelGroup;
    private Context context;

    //Constructor
    private MPXFeedManager(Context context) {
        this.context = context;
        channelDataList = new ArrayList<>();
        mMPXChannelDataDictionary = new HashMap<>();

        //Default splash images
        mPortraitPromoImageUrl = null;
        mLandscapePromoImageUrl = null;
    }


    @SuppressLint("StringFormatInvalid")
    public void loadMPXData(MPXResponse response) {
        ArrayList<MPXChannelData> fetchedChannelDataList = new ArrayList<>();
        HashMap<String, MPXChannelData> fetchedMPXChannelDataDictionary = new HashMap<>();

        for (MPXResponse.MPXResults mpxResults : response.getEntries()) {
            String skyMediaTitle = mpxResults.getTitle();
            String skyMediaDescription = mpxResults.getDescription();
            String skyGoIDValue = mpxResults.getSkyChannelID();
            String skyGoRatingValue = mpxResults.getSkyRating();
            String skyChannelID = mpxResults.getSkyChannelID();


            // Entries with a non-empty channel id describe channels. The else branch reads the
            // other entries only for promo images, and an entry with neither an id nor thumbnails
            // is ignored.
            if (skyGoIDValue != null && skyGoIDValue.length() != 0) {

                MPXChannelData mpxChannelData = new MPXChannelData();
                mpxChannelData.setTitle(skyMediaTitle);
                mpxChannelData.setChannelDescription(skyMediaDescription);
                mpxChannelData.setSkyGoChannelId(skyGoIDValue);
                mpxChannelData.setDefaultRating(skyGoRatingValue);
                mpxChannelData.setChannelId(skyChannelID);

                String logMessage = "Channels from MPX *** " + mpxChannelData.getTitle() + " ID: " + skyGoIDValue;
                Log.d("MPXChannel", logMessage);

                // An asset type containing the full-quality stream key wins over the low-quality
                // key for that string. When several assets match, the last URL seen is kept.
                for (MPXMediaContentResponse mediaContentResponse : mpxResults.getContentEntries()) {

                    for (String country : mediaContentResponse.getAssetTypesJsonArray()) {

                        String contentMediaURL = mediaContentResponse.getMediaURL();

                        if (country.contains(context.getString(R.string.stream_asset_type_key))) {
                            mpxChannelData.setSkyStreamUrl(contentMediaURL);
                        } else if (country.contains(context.getString(R.string.stream_low_quality_asset_type_key))) {
                            //Below code sets the url stream for low quality.
                            mpxChannelData.setLowQualitySkyStreamUrl(contentMediaURL);
                        }
                    }
                }

                if (mpxResults.getMediaThumbnails() != null) {
                    for (MPXMediaContentResponse thumbnailResponse : mpxResults.getMediaThumbnails()) {
                        String thumbnailMediaURL = thumbnailResponse.getMediaURL();
                        for (String country : thumbnailResponse.getAssetTypesJsonArray()) {
                            // The same last-match-wins rule applies to the EPG, home and scroll
                            // logos, checked in that order for each asset type.
                            if (country.contains(context.getString(R.string.channel_logo_epg_asset_type_comp, context))) {
                                mpxChannelData.setEpgChannelImageUrl(thumbnailMediaURL);
                            } else if (country.contains(context.getString(R.string.channel_logo_home_asset_type_comp, context))) {
                                mpxChannelData.setHomeChannelImageUrl(thumbnailMediaURL);
                            } else if (country.contains(context.getString(R.string.channel_logo_fscroll_asset_type_comp, context))) {
                                mpxChannelData.setScrollChannelImageUrl(thumbnailMediaURL);
                            }
                        }
                    }
                }

                HashMap<String, String> priorities = SkyConfigManager.getInstance().channelOrders;
                // A channel is kept only with a non-null stream URL and an entry in channelOrders;
                // otherwise its parsed data is dropped. If two entries share an id, both stay in
                // the list but only the later one stays in the map.
                if (mpxChannelData.getSkyGoChannelId() != null && mpxChannelData.getSkyStreamUrl() != null && priorities.get(mpxChannelData.getSkyGoChannelId()) != null) {
                    fetchedChannelDataList.add(mpxChannelData);
                    fetchedMPXChannelDataDictionary.put(skyGoIDValue, mpxChannelData);
                }

            } else if (mpxResults.getMediaThumbnails() != null) {

                for (MPXMediaContentResponse thumbnailResponse : mpxResults.getMediaThumbnails()) {
                    String thumbnailMediaURL = thumbnailResponse.getMediaURL();
                    Log.d("StartUp:", "********************* Only splash*******");
                    for (String country : thumbnailResponse.getAssetTypesJsonArray()) {

                        // Plain promo images need an exact asset type match, while special ones
                        // only need to contain their key. The checks are separate ifs, so one
                        // asset type can set several fields.
                        if (country.equals(context.getString(R.string.promo_image_iphone_land_asset_type_comp))) {
                            mLandscapePromoImageUrl = thumbnailMediaURL;
                        }
                        if (country.equals(context.getString(R.string.promo_image_iphone_portrait_asset_type_comp))) {
                            mPortraitPromoImageUrl = thumbnailMediaURL;
                        }

                        if (country.contains(context.getString(R.string.spec_promo_image_iphone_land_asset_type_comp))) {
                            mLandscapeSpecialPromoImageUrl = thumbnailMediaURL;
                        }
                        if (country.contains(context.getString(R.string.spec_promo_image_iphone_portrait_asset_type_comp))) {
                            mPortraitSpecialPromoImageUrl = thumbnailMediaURL;
                        }
                    }
                }
            }
        }


        HashMap priorities = SkyConfigManager.getInstance().channelOrders;

        // Orders by the channelOrders value read as an integer, highest first: priorities "5" and
        // "2" give -1, so "5" comes before "2". Every kept channel passed the channelOrders check,
        // so the numeric branch is the usual path. A value that is not a decimal integer makes
        // parseInt throw out of loadMPXData.
        Collections.sort(fetchedChannelDataList, (o1, o2) -> {

            String priority1 = (String) priorities.get(o1.getSkyGoChannelId());
            String priority2 = (String) priorities.get(o2.getSkyGoChannelId());

            if ((priority1 == null && priority2 == null) || (priority1 != null && priority2 == null)) {
                return -1;
            } else if (priority1 == null) {
                return 1;
            } else {
                int priority1Int = Integer.parseInt(priority1);
                int priority2Int = Integer.parseInt(priority2);

                if (priority1Int > priority2Int) {
                    return -1;
                } else if (priority1Int == priority2Int) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        // The new list and map replace the old ones only after parsing and sorting finish, so an
        // exception earlier leaves the previous data in place.
        channelDataList = fetchedChannelDataList;
        mMPXChannelDataDictionary = fetchedMPXChannelDataDictionary;
        channelGroup = null;

        for (MPXChannelData channelData : channelDataList) {
            Log.d("MPXChannel", "******* SkyGo Channels***** " + channelData.getTitle() + ": " + channelData.getSkyStreamUrl() + ": " + channelData.getChannelDescription() + ": " + channelData.getSkyGoChannelId() + ": " + channelData.getHomeChannelImageUrl());

        }


    }

    /**
     * Returns null both when the id is unknown and when its home logo URL is null or empty, so
     * callers never get an empty string.
     */
    public String homeScreenImageUrlForChannelId(String channelId) {
        MPXChannelData mpxChannelData = mMPXChannelDataDictionary.get(channelId);
        if (mpxChannelData != null) {
            if (mpxChannelData.getHomeChannelImageUrl() != null && mpxChannelData.getHomeChannelImageUrl().length() > 0) {
                return mpxChannelData.getHomeChannelImageUrl();
            }
        }

        return null;
    }

    /**
     * Same null rules as homeScreenImageUrlForChannelId, applied to the EPG logo.
     */
    public String EPGImageUrlForChannelId(String channelId) {
        MPXChannelData mpxChannelData = mMPXChannelDataDictionary.get(channelId);
        if (mpxChannelData != null) {
            if (mpxChannelData.getEpgChannelImageUrl() != null && mpxChannelData.getEpgChannelImageUrl().length() > 0) {
                return mpxChannelData.getEpgChannelImageUrl();
            }
        }
        return null;
    }

    /**
     * Same null rules, applied to the scroll-bar logo.
     */
    public String scrollBarImageUrlForChannelId(String channelId) {
        MPXChannelData mpxChannelData = mMPXChannelDataDictionary.get(channelId);
        if (mpxChannelData != null) {
            if (mpxChannelData.getScrollChannelImageUrl() != null && mpxChannelData.getScrollChannelImageUrl().length() > 0) {
                return mpxChannelData.getScrollChannelImageUrl();
            }
        }
        return null;
    }

    /**
     * Joins the ids in sorted order and skips empty ones without leaving a stray comma: ids A, "",
     * B give "A,B". Every listed channel passed the non-null id check, so length never sees null.
     */
    public String commaSeperatedChannelIds() {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (MPXChannelData channelInfo : channelDataList) {
            if (channelInfo.getSkyGoChannelId().length() == 0) {
                continue;
            }

            if (!isFirst) {
                sb.append(",");
            }
            isFirst = false;

            sb.append(channelInfo.getSkyGoChannelId());
        }
        return sb.toString();
    }

    /**
     * Built on the first call and cached until the next loadMPXData, which drops it so that the
     * group follows the feed.
     */
    public ChannelGroup skyGOChannelGroup() {
        if (channelGroup == null) {
            String commaSeperatedChannelIds = commaSeperatedChannelIds();
            String logMessage = " commaSeperatedChannelIds: " + commaSeperatedChannelIds;
            Log.d("MPXChannel", logMessage);
            // Splitting an empty string yields one empty element, so with no channels the group
            // holds a single empty id.
            String[] channelIds = commaSeperatedChannelIds.split(",");
            ArrayList<String> channelIdsArray = new ArrayList<>();
            Collections.addAll(channelIdsArray, channelIds);
            channelGroup = ChannelGroup.createChannelGroup("skyGOChannelGroup", "skyGOChannelGroup", channelIdsArray);
        }
        return channelGroup;
    }
}
