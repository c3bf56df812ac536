package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import nz.co.solrovik.skyconrad.managers.MPXFeedManager;
import nz.co.solrovik.skyconrad.managers.SkyMasterManager;
import nz.co.solrovik.skyconrad.model.Channel;
import nz.co.solrovik.skyconrad.network.response.config.ConfigChannelResponse;

/**
 * Writes the channels of the app config into the channel table, in config order. Each channel
 * gets its EPG logo from the MPX feed and belongs to the app's one channel group, 0.
 */
public class ChannelConfigLoader {

    static final int[] CHANNEL_GROUPS = {0};

    /**
     * Does nothing before a config has been loaded (null channels), so the table keeps the
     * channels of the last start. Entries without an id are skipped.
     */
    public static void loadChannels(Context context, List<ConfigChannelResponse> channelsFromConfig) {
        if (channelsFromConfig == null) {
            return;
        }
        MPXFeedManager feedManager = MPXFeedManager.getInstance(context);
        ArrayList<Channel> channels = new ArrayList<>();
        for (ConfigChannelResponse configChannel : channelsFromConfig) {
            if (configChannel.getId() == null || configChannel.getId().isEmpty()) {
                continue;
            }
            channels.add(Channel.createChannel(configChannel.getId(), configChannel.getName(),
                    feedManager.EPGImageUrlForChannelId(configChannel.getId()), CHANNEL_GROUPS));
        }
        SkyMasterManager.getInstance(context).saveChannels(channels.toArray(new Channel[0]));
    }
}
