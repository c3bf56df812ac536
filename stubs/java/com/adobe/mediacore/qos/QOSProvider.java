// Stand-in for Adobe media-core's QOSProvider (com.adobe.mediacore.qos.QOSProvider): measures the bandwidth of the
// downloads of the player it is attached to.
package com.adobe.mediacore.qos;

import android.content.Context;

import com.adobe.mediacore.LoadInformationEvent;
import com.adobe.mediacore.LoadInformationEventListener;
import com.adobe.mediacore.MediaPlayer;
import com.adobe.mediacore.MediaPlayerEvent;

public class QOSProvider {

    private MediaPlayer player;
    private long bytes;
    private long milliseconds;

    private final LoadInformationEventListener loadListener = new LoadInformationEventListener() {
        @Override
        public void onLoadInformation(LoadInformationEvent event) {
            LoadInformation information = event.getLoadInfomation();
            synchronized (QOSProvider.this) {
                bytes += information.getSize();
                milliseconds += information.getDownloadDuration();
            }
        }
    };

    public QOSProvider(Context context) {
    }

    public void attachMediaPlayer(MediaPlayer mediaPlayer) {
        detachMediaPlayer();
        player = mediaPlayer;
        player.addEventListener(MediaPlayerEvent.LOAD_INFORMATION_AVAILABLE, loadListener);
    }

    public void detachMediaPlayer() {
        if (player != null) {
            player.removeEventListener(MediaPlayerEvent.LOAD_INFORMATION_AVAILABLE, loadListener);
            player = null;
        }
    }

    public synchronized PlaybackInformation getPlaybackInformation() {
        return new PlaybackInformation(milliseconds > 0 ? bytes * 8 * 1000 / milliseconds : 0);
    }
}
