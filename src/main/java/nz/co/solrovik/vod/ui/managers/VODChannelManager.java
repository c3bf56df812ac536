/*
 * Holds channel data parsed from the MPX channel feed and answers lookups over it: logo URL, name
 * and ID by channel ID or title. parseChannelData must run first to fill the full channel list.
 * initializeLiveChannelsWithOrder then builds the live list from the channels named in
 * SkyConfigManager's config, sorts it by numeric order and appends a blank last entry, which the
 * live TV rail shows as its TV guide link. The one instance from getInstance keeps both lists, and
 * getLiveChannelsListOrdered hands out the live list itself. getChannelsFromDBForEPGScreen stands
 * apart, building EPG channels from database rows and MPX image URLs.
 */
package nz.co.solrovik.vod.ui.managers;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.solrovik.skyconrad.managers.MPXFeedManager;
import nz.co.solrovik.skyconrad.managers.SkyConfigManager;
import nz.co.solrovik.skyconrad.managers.SkyMasterManager;
import nz.co.solrovik.skyconrad.network.response.config.ConfigChannelResponse;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.skyepg.models.Channel;
import nz.co.solrovik.vod.data.rest.dto.MPXChannelResponseDTO;
import nz.co.solrovik.vod.data.rest.dto.MPXVODMediaContentResponse;

public class VODChannelManager {

    /**
     * Created by getInstance on its first call and then reused for every later call.
     */
    private static VODChannelManager instance = null;
    private static final String TAG = "VODChannelManager";
    /**
     * Null until parseChannelData runs; getAllDistinctChannelNames and
     * getChannelNamesByChannelNumbers iterate it directly, so they require that call first.
     */
    private ArrayList<SkyGoChannel> channels;
    /**
     * Starts empty and is cleared and refilled in place, never replaced, so any caller holding the
     * returned reference sees each rebuild.
     */
    private ArrayList<SkyGoChannel> liveChannels = new ArrayList<>();

    public static VODChannelManager getInstance()
    {
        if (instance == null)
            instance = new VODChannelManager();
        return instance;
    }

    /**
     * Replaces the full list with a new one on each call, one entry per feed result in feed order,
     * and returns that stored list.
     */
    public List<SkyGoChannel> parseChannelData(MPXChannelResponseDTO response)
    {
        channels = new ArrayList<>();

        for (MPXChannelResponseDTO.MPXResults result:response.getEntries()) {
            SkyGoChannel channel = new SkyGoChannel();
            channel.title = result.getTitle();
            channel.description = result.getDescription();
            channel.skyGOChannelID = result.getSkyChannelID();
            //Note, few channels doesn't have order attribute
            if (result.getOrder() != null ) {
                channel.order = result.getOrder();
            } else {
                // A missing order gets "300" so compareByOrder can still parse every entry.
                channel.order = "300";
            }
            // Channel logo and live logo come from separate thumbnail lists, each matched by its
            // own asset type.
            channel.logoUrl = findMediaUrl(result.getMediaThumbnails(), "SkyGOChannelLogo");
            channel.liveLogoUrl = findMediaUrl(result.getMediaThumbnailsLive(), "SkyGOLiveTVLogo");
            channels.add(channel);
        }


        return channels;
    }



    /**
     * Returns the URL of the first non-null entry having an asset type t for which
     * type.contains(t) holds, a substring test rather than equality; for example asset type
     * "LiveTVLogo" matches "SkyGOLiveTVLogo". Returns "" when the list is null, empty or nothing
     * matches.
     */
    private String findMediaUrl(List<MPXVODMediaContentResponse> mediaContents, @NonNull String type ) {
        if (mediaContents != null && !mediaContents.isEmpty()) {
            for (MPXVODMediaContentResponse mCont : mediaContents) {
                if (mCont != null) {
                    for (String t : mCont.getAssetTypesJsonArray()) {
                        if (type.contains(t)) {
                            return mCont.getMediaURL();
                        }

                    }
                }
            }
        }
        return "";
    }



    /**
     * Linear search of the full list where the first exact ID match wins; returns "" when the ID
     * is null, the list is not yet parsed or no channel matches.
     */
    public String getChannelLogoURLForChannelNumber(String channelNumber)
    {
        String channelLogo = "";
        if (channelNumber != null && channels != null) {
            for (SkyGoChannel channel : channels) {
                if (channel.skyGOChannelID != null && channel.skyGOChannelID.equals(channelNumber)) {
                    channelLogo = channel.logoUrl;
                    break;
                }
            }
        }
        return channelLogo;
    }

    /**
     * Same search over the live list, returning liveLogoUrl; the trailing blank entry has a null
     * ID, so it never matches.
     */
    public String getChannelLogoURLLiveForChannelNumber(String channelNumber)
    {
        String channelLogo = "";
        if (channelNumber != null && getLiveChannelsListOrdered() != null) {
            for (SkyGoChannel channel : getLiveChannelsListOrdered()) {
                if (channel.skyGOChannelID != null && channel.skyGOChannelID.equals(channelNumber)) {
                    channelLogo = channel.liveLogoUrl;
                    break;
                }
            }
        }
        return channelLogo;
    }


    /**
     * Returns the title of the first channel whose ID matches exactly, or "" otherwise.
     */
    public String getChannelName(String channelNumber)
    {
        String channelName = "";
        if (channelNumber != null && channels != null) {
            for (SkyGoChannel channel : channels) {
                if (channel.skyGOChannelID != null && channel.skyGOChannelID.equals(channelNumber)) {
                    channelName = channel.title;
                    break;
                }
            }
        }
        return channelName;
    }

    /**
     * Reverse lookup: the ID of the first channel that has an ID and whose title equals the given
     * name exactly, or "" when none does.
     */
    public String getChannelNumber(String channelName) {
        String channelNumber = "";
        if (channelName != null && channels != null)  {
            for (SkyGoChannel channel:channels) {
                if (channel.skyGOChannelID != null && channel.title.equals(channelName) ) {
                    channelNumber = channel.skyGOChannelID;
                    break;
                }
            }
        }
        return channelNumber;
    }

    //First channel is added as ALL CHANNELS
    public ArrayList<String> getAllDistinctChannelNames()
    {
        // "All Channels" is always first, followed by every title in parse order.
        ArrayList<String> channelNames = new ArrayList<>();
        channelNames.add("All Channels");
        for (SkyGoChannel channel:channels) {
            channelNames.add(channel.title);
        }
        return channelNames;
    }

    /**
     * Names follow the full list's order, not the input order, and the break adds each channel at
     * most once; IDs are compared ignoring case. For example channels with IDs "A" then "B" and
     * input ["b", "a"] give "All Channels", A's title, B's title.
     */
    public ArrayList<String> getChannelNamesByChannelNumbers(ArrayList<String> channelNumbers)
    {
        ArrayList<String> channelNames = new ArrayList<>();
        channelNames.add("All Channels");

        for (SkyGoChannel channel:channels) {
            for (String number : channelNumbers) {
                if (number.equalsIgnoreCase(channel.skyGOChannelID)) {
                    channelNames.add(channel.title);
                    break;
                }
            }
        }
        return channelNames;
    }

    public void initializeLiveChannelsWithOrder()
    {
        List<ConfigChannelResponse> configChannels = SkyConfigManager.getInstance().channelsFromConfig;
        // When config or the full list is missing or empty, the live list is left exactly as it
        // was.
        if (configChannels == null || configChannels.isEmpty() || channels == null || channels.size() <= 0) {
            return;
        }
        liveChannels.clear();
        // Config order drives the outer loop, so a config ID matching several channels adds each
        // of them; entries are new objects, so the live list does not share channel objects with
        // the full list.
        for (ConfigChannelResponse config : configChannels) {
                for (SkyGoChannel channel : channels) {
                    if (config.getId().equalsIgnoreCase(channel.skyGOChannelID)) {
                        SkyGoChannel newChannel = new SkyGoChannel();
                        newChannel.title = channel.title;
                        newChannel.description = channel.description;
                        newChannel.skyGOChannelID = channel.skyGOChannelID;
                        newChannel.order = channel.order;
                        newChannel.logoUrl = channel.logoUrl;
                        newChannel.liveLogoUrl = channel.liveLogoUrl;
                        liveChannels.add(newChannel);
                    }
                }
            }

        //Sorting list based on Order Number
        Collections.sort(liveChannels, (t1, t2) -> compareByOrder(t1,t2));

        // Appended after sorting, so it is always last whatever its order value; only order is set
        // and every other field stays null.
        SkyGoChannel moreChannels = new SkyGoChannel();
        moreChannels.order = "300";

        liveChannels.add(moreChannels);
    }

    /**
     * Compares numerically: "5" against "12" gives 5 - 12 = -7, so 5 sorts first where a string
     * comparison would put "12" first. Collections.sort is stable, so equal orders keep config
     * order. A non-numeric order makes parseInt throw NumberFormatException out of the sort.
     */
    private static int compareByOrder(SkyGoChannel s1, SkyGoChannel s2) {
        return Integer.parseInt(s1.order) - Integer.parseInt(s2.order);
    }

    //Using for EPG Screen
    public Channel[] getChannelsFromDBForEPGScreen()
    {
        // Builds one EPG channel per database row at the same index, with the image URL looked up
        // by channel ID from MPXFeedManager.
        nz.co.solrovik.skyconrad.model.Channel[] dbChannels = SkyMasterManager.getInstance(SkyEPGApplication.getApplication()).getAllChannelsFromDatabase();
        Channel[] channelsToEPGApi = new Channel[dbChannels.length];
        for (int i = 0; i < channelsToEPGApi.length; i++) {
            nz.co.solrovik.skyconrad.model.Channel dbChannel = dbChannels[i];

            Log.d(TAG, dbChannel.id + "  " + dbChannel.name+  "  " + MPXFeedManager.getInstance(SkyEPGApplication.getApplication()).EPGImageUrlForChannelId(dbChannel.id));

            Channel channel = Channel.createChannel(dbChannel.id, dbChannel.name, MPXFeedManager.getInstance(SkyEPGApplication.getApplication()).EPGImageUrlForChannelId(dbChannel.id), dbChannel.groups);
            channelsToEPGApi[i] = channel;
        }

        return channelsToEPGApi;
    }
    /**
     * Inner class created only inside the manager; fields other than skyGOChannelID are
     * package-private.
     */
    public class SkyGoChannel {
        String title;
        String description;
        String logoUrl;
        String liveLogoUrl;
        public String skyGOChannelID;
        String order;
    }

    /**
     * Returns the stored live list itself, not a copy.
     */
    public ArrayList<SkyGoChannel> getLiveChannelsListOrdered() {
        return liveChannels;
    }
}
