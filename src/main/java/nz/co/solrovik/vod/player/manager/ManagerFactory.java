package nz.co.solrovik.vod.player.manager;

import android.content.Context;

import com.adobe.mediacore.MediaPlayer;

/**
 * Builds the managers a player screen works through, each around the given player.
 */
public final class ManagerFactory {

    private ManagerFactory() {
    }

    public static PlaybackManager getPlaybackManager(MediaPlayer player, Context context) {
        return new PlaybackManager(player, context);
    }

    public static DrmManager getDrmManager(MediaPlayer player) {
        return new DrmManager(player);
    }
}
