/*
 * Wraps a media player so that callers load a video, control playback and receive its events
 * through one listener interface. The constructor subscribes the listener fields below to the
 * player's events. Each callback logs and forwards its event to every registered
 * PlaybackManagerEventListener. setupVideo stores a start position and loads the resource. The
 * INITIALIZED status then prepares from that position, and PREPARED notifies listeners and starts
 * playback. setViewGroup attaches the player's video and ad views to a container, and destroy
 * unsubscribes the listeners and detaches those views.
 */
package nz.co.solrovik.vod.player.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.adobe.mediacore.BufferEvent;
import com.adobe.mediacore.BufferingBeginEventListener;
import com.adobe.mediacore.BufferingEndEventListener;
import com.adobe.mediacore.CustomAdView;
import com.adobe.mediacore.LoadInformationEvent;
import com.adobe.mediacore.LoadInformationEventListener;
import com.adobe.mediacore.MediaPlayer;
import com.adobe.mediacore.MediaPlayerEvent;
import com.adobe.mediacore.MediaPlayerException;
import com.adobe.mediacore.MediaPlayerItem;
import com.adobe.mediacore.MediaPlayerItemConfig;
import com.adobe.mediacore.MediaPlayerStatus;
import com.adobe.mediacore.MediaPlayerStatusChangeEvent;
import com.adobe.mediacore.MediaPlayerView;
import com.adobe.mediacore.MediaResource;
import com.adobe.mediacore.NotificationEvent;
import com.adobe.mediacore.NotificationEventListener;
import com.adobe.mediacore.PSDKErrorCode;
import com.adobe.mediacore.PlaybackRateEvent;
import com.adobe.mediacore.PlaybackRatePlayingEventListener;
import com.adobe.mediacore.PlaybackRateSelectedEventListener;
import com.adobe.mediacore.SeekBeginEventListener;
import com.adobe.mediacore.SeekEndEventListener;
import com.adobe.mediacore.SeekEvent;
import com.adobe.mediacore.SizeAvailableEvent;
import com.adobe.mediacore.SizeAvailableEventListener;
import com.adobe.mediacore.StatusChangeEventListener;
import com.adobe.mediacore.TimeChangeEvent;
import com.adobe.mediacore.TimeChangeEventListener;
import com.adobe.mediacore.info.Profile;
import com.adobe.mediacore.metadata.Metadata;
import com.adobe.mediacore.metadata.Notification;
import com.adobe.mediacore.qos.LoadInformation;
import com.adobe.mediacore.system.NetworkConfiguration;
import com.adobe.mediacore.timeline.Timeline;
import com.adobe.mediacore.utils.TimeRange;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nz.co.solrovik.skyconrad.utils.LogUtils;
import nz.co.solrovik.vod.player.model.VideoItem;

public class PlaybackManager implements IManager {

    private final String tag = PlaybackManager.class.getSimpleName();

    /**
     * Every public command and query delegates to this player, and its event callbacks drive all
     * dispatching to the listeners.
     */
    private MediaPlayer player;
    /**
     * Container that holds the player view and the custom ad view; it is null until setViewGroup
     * is called, and both destroy and setViewGroup detach views from it.
     */
    private ViewGroup viewGroup;

    private Context context;
    /**
     * Set by setupVideo and read when the status becomes INITIALIZED; zero or a negative value
     * means prepareToPlay is called without a position.
     */
    private long startPosition;
    /**
     * Last volume above zero passed to setVolume, which unmute restores; it starts at 0, so unmute
     * before any positive setVolume sets the volume to 0.
     */
    private int volume;

    /**
     * Each dispatch walks this list with a for-each loop, so listeners should not be added or
     * removed from inside a callback.
     */
    private final ArrayList<PlaybackManagerEventListener> listeners = new ArrayList<PlaybackManagerEventListener>();

    /**
     * Set true on PREPARED when a current item exists; nothing in this class sets it back to
     * false.
     */
    private boolean prepared;
    /**
     * Tracks the player's buffering begin and end events so isBuffering can answer without
     * querying the player.
     */
    private boolean buffering;

    // *********************************************
    // Constructors
    // *********************************************

    public PlaybackManager(MediaPlayer player, Context context) {
        // The listener fields are already assigned here, because instance field initializers run
        // before the constructor body.
        this.player = player;
        this.context = context;

        this.player.addEventListener(MediaPlayerEvent.STATUS_CHANGED, statusListener);
        this.player.addEventListener(MediaPlayerEvent.SIZE_AVAILABLE, sizeAvailableListener);
        this.player.addEventListener(MediaPlayerEvent.SEEK_BEGIN, seekBeginListener);
        this.player.addEventListener(MediaPlayerEvent.SEEK_END, seekEndListener);
        this.player.addEventListener(MediaPlayerEvent.BUFFERING_BEGIN, bufferingBeginListener);
        this.player.addEventListener(MediaPlayerEvent.BUFFERING_END, bufferingEndListener);
        this.player.addEventListener(MediaPlayerEvent.OPERATION_FAILED, notificationListener);
        this.player.addEventListener(MediaPlayerEvent.RATE_SELECTED, rateSelectedListener);
        this.player.addEventListener(MediaPlayerEvent.LOAD_INFORMATION_AVAILABLE, loadInformationListener);
        this.player.addEventListener(MediaPlayerEvent.RATE_PLAYING, ratePlayingListener);
        this.player.addEventListener(MediaPlayerEvent.TIME_CHANGED, timeChangedListener);
    }

    // *********************************************
    // Override and Interface Methods
    // *********************************************

    @Override
    public void destroy() {
        // Removal matches by listener instance, which is why each listener is held in a final
        // field and the same objects are passed to add and remove.
        player.removeEventListener(MediaPlayerEvent.STATUS_CHANGED, statusListener);
        player.removeEventListener(MediaPlayerEvent.SIZE_AVAILABLE, sizeAvailableListener);
        player.removeEventListener(MediaPlayerEvent.SEEK_BEGIN, seekBeginListener);
        player.removeEventListener(MediaPlayerEvent.SEEK_END, seekEndListener);
        player.removeEventListener(MediaPlayerEvent.BUFFERING_BEGIN, bufferingBeginListener);
        player.removeEventListener(MediaPlayerEvent.BUFFERING_END, bufferingEndListener);
        player.removeEventListener(MediaPlayerEvent.OPERATION_FAILED, notificationListener);
        player.removeEventListener(MediaPlayerEvent.RATE_SELECTED, rateSelectedListener);
        player.removeEventListener(MediaPlayerEvent.LOAD_INFORMATION_AVAILABLE, loadInformationListener);
        player.removeEventListener(MediaPlayerEvent.RATE_PLAYING, ratePlayingListener);
        player.removeEventListener(MediaPlayerEvent.TIME_CHANGED, timeChangedListener);

        // Views are detached only if a container was set; both views are fetched from the player
        // again rather than cached.
        if (viewGroup != null) {
            MediaPlayerView view = player.getView();
            if (view != null) {
                viewGroup.removeView(view);
            }

            CustomAdView customAdView = player.getCustomAdView();
            if (customAdView != null) {
                viewGroup.removeView(customAdView);
            }
        }
    }

    // *********************************************
    // Status Listeners
    // *********************************************

    private final PlaybackRateSelectedEventListener rateSelectedListener = new PlaybackRateSelectedEventListener() {
        @Override
        public void onRateSelected(PlaybackRateEvent event) {
            // Only logs the newly selected rate; listeners learn about rate changes from the
            // RATE_PLAYING event instead.
            Log.i(tag, "Playback rate changed to [" + event.getRate() + "].");
        }
    };

    private final StatusChangeEventListener statusListener = new StatusChangeEventListener() {
        @Override
        public void onStatusChanged(MediaPlayerStatusChangeEvent event) {
            MediaPlayerStatus status = event.getStatus();
            Log.i(tag, "Player status changed to [" + status + "].");

            switch (status) {
                // INITIALIZED follows replaceCurrentResource in setupVideo; for example,
                // setupVideo(item, 30000) leads to prepareToPlay(30000), and a start position of 0
                // leads to prepareToPlay().
                case INITIALIZED: {
                    if (startPosition > 0) {
                        player.prepareToPlay(startPosition);
                    } else {
                        player.prepareToPlay();
                    }
                    break;
                }
                case PREPARED: {
                    // Without a current item the handler logs and returns, so prepared stays
                    // false, listeners get no onPrepared and play is not called.
                    if (player.getCurrentItem() == null) {
                        LogUtils.logInfo(new Exception("Current media item is null while the player prepared"));
                        return;
                    }

                    // Set playback flag
                    prepared = true;

                    // Log profiles

                    logProfiles();

                    // Dispatch Prepared event

                    for (PlaybackManagerEventListener listener : listeners) {
                        listener.onPrepared();
                    }

                    // Playback starts only after every listener has received onPrepared.
                    player.play();
                    break;
                }
                case PLAYING: {
                    for (PlaybackManagerEventListener listener : listeners) {
                        listener.onPlaying();
                    }
                    break;
                }
                case COMPLETE: {
                    // Dispatch playback manager complete event
                    for (PlaybackManagerEventListener listener : listeners) {
                        listener.onComplete();
                    }

                    break;
                }
                // The player is reset first, then the error details are read from the status
                // event's metadata.
                case ERROR: {
                    // Reset player
                    player.reset();

                    // Dispatch PSDK error or native error
                    String error = event.getMetadata().getValue("PSDK_ERROR_CODE");
                    if (error != null) {
                        // The error code arrives as a string and is parsed as an integer before
                        // being mapped to a PSDKErrorCode; a value that is not a decimal integer
                        // makes parseInt throw.
                        PSDKErrorCode errorCode = PSDKErrorCode.valueOf(Integer.parseInt(error));
                        Log.e(tag, "Error: " + errorCode + ".");

                        // Log error
                        LogUtils.logException(new Exception(error));

                        // Dispatch playback manager error event
                        for (PlaybackManagerEventListener listener : listeners) {
                            listener.onError(errorCode);
                        }
                    } else {
                        // With no PSDK code the error is treated as native; any missing code stays
                        // 0, and the DRM string may be null.
                        String nativeErrorString = event.getMetadata().getValue("NATIVE_ERROR_CODE");
                        String nativeSubErrorString = event.getMetadata().getValue("NATIVE_SUBERROR_CODE");
                        String drmErrorString = event.getMetadata().getValue("DRM_ERROR_STRING");

                        int nativeError = 0;
                        int nativeSubError = 0;

                        if (nativeErrorString != null) {
                            nativeError = Integer.parseInt(nativeErrorString);
                        }

                        if (nativeSubErrorString != null) {
                            nativeSubError = Integer.parseInt(nativeSubErrorString);
                        }

                        // DrmManager decides from the native code alone whether the DRM details
                        // are logged; listeners get onNativeError in this branch either way.
                        if (DrmManager.isDrmError(nativeError)) {
                            DrmManager.logDrmException(nativeError, nativeSubError,
                                    drmErrorString, "");
                        }

                        // Dispatch playback manager error event
                        for (PlaybackManagerEventListener listener : listeners) {
                            listener.onNativeError(nativeError, nativeSubError, drmErrorString);
                        }
                    }
                    break;
                }
                // Statuses without their own case above reach listeners only through
                // onStateChange; the handled ones (INITIALIZED, PREPARED, PLAYING, COMPLETE,
                // ERROR) never do.
                default: {
                    for (PlaybackManagerEventListener listener : listeners) {
                        listener.onStateChange(status);
                    }
                    break;
                }
            }
        }
    };

    // *********************************************
    // Player Listeners
    // *********************************************

    private final PlaybackRatePlayingEventListener ratePlayingListener = new PlaybackRatePlayingEventListener() {
        @Override
        public void onRatePlaying(PlaybackRateEvent event) {
            // Dispatch rate change event
            for (PlaybackManagerEventListener listener : listeners) {
                // Forwards the rate the player is actually playing at, as opposed to the merely
                // selected rate logged above.
                listener.onRateChange(event.getRate());
            }
        }
    };

    private final SizeAvailableEventListener sizeAvailableListener = new SizeAvailableEventListener() {
        @Override
        public void onSizeAvailable(SizeAvailableEvent event) {
            // Dispatch resize event
            for (PlaybackManagerEventListener listener : listeners) {
                // Height is passed before width, matching the parameter order of
                // onDimensionsChange.
                listener.onDimensionsChange(event.getHeight(), event.getWidth());
            }
        }
    };

    // *********************************************
    // Seek Listeners
    // *********************************************

    private final SeekBeginEventListener seekBeginListener = new SeekBeginEventListener() {
        @Override
        public void onSeekBegin(SeekEvent event) {
            Log.i(tag, "Seek starting.");

            // Dispatch seek start event
            for (PlaybackManagerEventListener listener : listeners) {
                listener.onSeeking();
            }
        }
    };

    private final SeekEndEventListener seekEndListener = new SeekEndEventListener() {
        @Override
        public void onSeekEnd(SeekEvent event) {
            // The position reached can differ from the one requested; it is cut to a whole long
            // for listeners, so 1234.9 becomes 1234.
            double actualPosition = event.getActualPosition();
            Log.i(tag, "Seek complete at position: " + actualPosition + ".");

            // Dispatch seek complete event
            for (PlaybackManagerEventListener listener : listeners) {
                listener.onSeekCompleted((long) actualPosition);
            }
        }
    };

    // *********************************************
    // Buffer Listeners
    // *********************************************

    private final BufferingBeginEventListener bufferingBeginListener = new BufferingBeginEventListener() {
        @Override
        public void onBufferingBegin(BufferEvent event) {
            Log.i(tag, "Buffering started.");
            buffering = true;

            for (PlaybackManagerEventListener listener : listeners) {
                listener.onBufferStart();
            }
        }
    };

    private final BufferingEndEventListener bufferingEndListener = new BufferingEndEventListener() {
        @Override
        public void onBufferingEnd(BufferEvent event) {
            Log.i(tag, "Buffering complete.");
            buffering = false;

            for (PlaybackManagerEventListener listener : listeners) {
                // The flag is read from the player's status when buffering ends, so listeners
                // learn whether playback resumed or is paused or stopped.
                listener.onBufferComplete(isPlaying());
            }
        }
    };

    // *********************************************
    // Time Listeners
    // *********************************************

    // Forwards the local seek range and playhead time to the listeners.
    private final TimeChangeEventListener timeChangedListener = new TimeChangeEventListener() {
        @Override
        public void onTimeChanged(TimeChangeEvent event) {
            for (PlaybackManagerEventListener listener : listeners) {
                // The local seek range is recomputed for each listener, from the player's current
                // timeline and seekable range.
                listener.onTimeChanged(getLocalSeekRange(), (float) event.getTime());
            }
        }
    };

    // *********************************************
    // Error Listener
    // *********************************************

    private final NotificationEventListener notificationListener = new NotificationEventListener() {
        // Registered for OPERATION_FAILED and only logs. It builds one line such as "[WARNING]
        // Player operation failed (code), key = value :: Inner Notification [type](code), key =
        // value", covering at most one level of inner notification.
        @Override
        public void onNotification(NotificationEvent event) {
            Notification notification = event.getNotification();
            Notification.Type type = notification.getType();
            StringBuilder notificationString = new StringBuilder();
            notificationString.append("[").append(type).append("]");
            notificationString.append(" Player operation failed (").append(notification.getCode()).append(")");

            String key;
            Metadata metaData = notification.getMetadata();
            if (metaData != null) {
                // Iterate over the map to get all metadata values.
                Iterator<String> iterator = metaData.keySet().iterator();
                while (iterator.hasNext()) {
                    key = iterator.next();
                    notificationString.append(", ").append(key);
                    notificationString.append(" = ").append(metaData.getValue(key));
                }
            }

            // Notifications may have inner notifications.
            // To fully log a notification, these would also be reported.
            Notification inner = notification.getInnerNotification();
            if (inner != null) {
                notificationString.append(" :: Inner Notification [").append(inner.getType()).append("](").append(inner.getCode()).append(")");
                Metadata innerMetadata = inner.getMetadata();
                if (innerMetadata != null) {
                    // Iterate over the map to get all inner metadata key-value pairs.
                    Iterator<String> innerIterator = innerMetadata.keySet().iterator();
                    while (innerIterator.hasNext()) {
                        key = innerIterator.next();
                        notificationString.append(", ").append(key);
                        notificationString.append(" = ").append(innerMetadata.getValue(key));
                    }
                }
            }

            // Report the notification human readable string.
            switch (type) {
                case ERROR:
                    Log.e(tag, notificationString.toString());
                    break;
                case WARNING:
                    Log.w(tag, notificationString.toString());
                    break;
                default:
                    Log.i(tag, notificationString.toString());
                    break;
            }
        }
    };

    private final LoadInformationEventListener loadInformationListener = new LoadInformationEventListener() {

        @Override
        public void onLoadInformation(LoadInformationEvent event) {
            // Logging only: reports the URL, the byte size and the download time of each loaded
            // piece of media.
            LoadInformation loadInfomation = event.getLoadInfomation();
            Log.i(tag, "Url: " + loadInfomation.getUrl() + ", size: " + loadInfomation.getSize() + " bytes, " +
                    "download duration: " + loadInfomation.getDownloadDuration() + "ms");
        }
    };

    // *********************************************
    // Listener Management Methods
    // *********************************************

    public void addEventListener(PlaybackManagerEventListener listener) {
        // Duplicates are not checked, so a listener added twice is called twice per event; remove
        // drops only the first occurrence.
        listeners.add(listener);
    }

    public void removeEventListener(PlaybackManagerEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Moves the video view and the ad view into a new container. They are removed from the old one
     * first, because a view that already has a parent cannot be added again. If the player has a
     * video view, the new container must not be null.
     */
    public void setViewGroup(ViewGroup viewGroup) {
        View view = player.getView();
        CustomAdView customAdView = player.getCustomAdView();

        if (this.viewGroup != null) {
            if (view != null) {
                this.viewGroup.removeView(view);
            }
            if (customAdView != null) {
                this.viewGroup.removeView(customAdView);
            }
        }

        this.viewGroup = viewGroup;

        if (view != null) {
            this.viewGroup.addView(view);
            // The cast requires the container to give the view FrameLayout.LayoutParams, as a
            // FrameLayout does; the view is then centred in it.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            view.setLayoutParams(layoutParams);
        }

        // The ad view is added after the video view so it sits on top of the video.
        if (customAdView != null) {
            addCustomAdView();
        }
    }

    // *********************************************
    // Playback Methods
    // *********************************************

    public void setupVideo(VideoItem videoItem, long startPosition) {
        // Stored before the resource is replaced, because the INITIALIZED handler reads it once
        // the new resource loads.
        this.startPosition = startPosition;

        MediaPlayerItemConfig mediaPlayerItemConfig = new MediaPlayerItemConfig(context);
        // A null or empty token switches the item's network configuration to offline playback.
        if (isTokenEmpty(videoItem)) {
            NetworkConfiguration config = mediaPlayerItemConfig.getNetworkConfiguration();
            config.setOfflinePlayback(true);
            mediaPlayerItemConfig.setNetworkConfiguration(config);
        }

        MediaResource resource = videoItem.toMediaResource();
        player.replaceCurrentResource(resource, mediaPlayerItemConfig);
    }


    // An item without a token is played offline.
    private boolean isTokenEmpty(VideoItem videoItem) {
        return TextUtils.isEmpty(videoItem.getToken());
    }

    public void play() {
        // A completed video restarts by seeking to 0 instead of calling play; in any status other
        // than COMPLETE, PLAYING, PAUSED or PREPARED the call is ignored and only logged.
        switch (player.getStatus()) {
            case COMPLETE: {
                player.seek(0L);
                break;
            }
            case PLAYING:
            case PAUSED:
            case PREPARED: {
                Log.i(tag, "Starting playback.");
                player.play();
                break;
            }
            default: {
                Log.d(tag, "Ignoring play event due to current player state: " + player.getStatus());
                break;
            }
        }
    }

    public void pause() {
        // The message is logged on every call, but the player is paused only while it is PLAYING.
        Log.i(tag, "Pausing the player instance.");
        if (player.getStatus() == MediaPlayerStatus.PLAYING) {
            player.pause();
        }
    }

    /**
     * Toggles playback and returns true only when play was requested. Unlike play(), a COMPLETE
     * player gets play() directly, without first seeking to 0. Any other status does nothing and
     * returns false.
     */
    public boolean playPauseVideo() {
        MediaPlayerStatus mediaPlayerStatus = player.getStatus();
        switch (mediaPlayerStatus) {
            case PLAYING: {
                player.pause();
                return false;
            }
            case PAUSED:
            case COMPLETE:
            case PREPARED: {
                player.play();
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public void seek(long position) {
        player.seek(position);
    }

    public void seekToLocal(long position) {
        player.seekToLocal(position);
    }

    public void suspend() {
        // A MediaPlayerException is caught and logged, so callers get no signal when suspending
        // fails.
        try {
            player.suspend();
        } catch (MediaPlayerException e) {
            PSDKErrorCode errorCode = e.getErrorCode();
            if (errorCode == PSDKErrorCode.ILLEGAL_STATE) {
                Log.e(tag, "Suspend failed as player is in IllegalState. Current player state: " + player.getStatus());
            } else {
                Log.e(tag, "Suspend failed from Media Error " + errorCode);
            }
        }
    }

    public void restore() {
        // Restores only a SUSPENDED player; in any other status the call does nothing.
        if (player.getStatus() == MediaPlayerStatus.SUSPENDED) {
            player.restore();
        }
    }

    public void mute() {
        // Sets the player to 0 without touching the saved volume. For example, after setVolume(60)
        // and mute(), unmute() sets 60 again.
        setVolume(0);
    }

    public void unmute() {
        setVolume(volume);
    }

    public void setVolume(int volume) {
        Log.i(tag, "Changing volume to [" + String.valueOf(volume) + "].");
        player.setVolume(volume);
        // Only positive values are saved, so a zero from mute never replaces the volume that
        // unmute restores.
        if (volume > 0) {
            this.volume = volume;
        }
    }

    public int getVolume() {
        return volume;
    }

    public boolean isLive() {
        MediaPlayerItem currentItem = player.getCurrentItem();
        // Returns false when no item is loaded, unlike isProtected and isTrickPlaySupported, which
        // need a current item.
        return currentItem != null && currentItem.isLive();
    }

    public boolean isCompleted() {
        return player.getStatus() == MediaPlayerStatus.COMPLETE;
    }

    public boolean isPaused() {
        return player.getStatus() == MediaPlayerStatus.PAUSED;
    }

    public boolean isPlaying() {
        return player.getStatus() == MediaPlayerStatus.PLAYING;
    }

    public boolean isProtected() {
        // Requires a loaded current item; getCurrentItem is not null-checked here.
        return player.getCurrentItem().isProtected();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isBuffering() {
        return buffering;
    }

    public TimeRange getBuffedRange() {
        return player.getBufferedRange();
    }

    public MediaPlayerStatus getStatus() {
        return player.getStatus();
    }

    public long getCurrentTime() {
        return player.getCurrentTime();
    }

    public boolean isTrickPlaySupported() {
        return player.getCurrentItem().isTrickPlaySupported();
    }

    /**
     * Requires a current item. Each rate becomes its float string, so a list of 0.5 and 2 gives
     * "0.5" and "2.0", in the player's order.
     */
    public String[] getAvailablePlaybackRates() {
        MediaPlayerItem currentItem = player.getCurrentItem();
        List<Float> availablePlaybackRates = currentItem.getAvailablePlaybackRates();
        String[] rates = new String[availablePlaybackRates.size()];
        for (int i = 0; i < availablePlaybackRates.size(); i++) {
            rates[i] = String.valueOf(availablePlaybackRates.get(i).floatValue());
        }
        return rates;
    }

    public float getPlayRate() {
        return player.getRate();
    }

    public void setPlayRate(float rate) {
        player.setRate(rate);
    }

    public TimeRange getPlaybackRange() {
        return player.getPlaybackRange();
    }

    public long getPlaybackRangeStart() {
        // Each call queries the player's playback range anew.
        return player.getPlaybackRange().getBegin();
    }

    public long getPlaybackRangeEnd() {
        return player.getPlaybackRange().getEnd();
    }

    public long getLocalTime() {
        return player.getLocalTime();
    }

    public TimeRange getLocalSeekRange() {
        // Converts both ends of the seekable range to local time and builds the range from the
        // start and the length. For example, a local begin of 10000 and end of 70000 give a range
        // starting at 10000 with a length of 60000.
        Timeline timeline = player.getTimeline();
        TimeRange seekableRange = player.getSeekableRange();
        long localBegin = timeline.convertToLocalTime(seekableRange.getBegin());
        return TimeRange.createRange(localBegin,
                timeline.convertToLocalTime(seekableRange.getEnd()) - localBegin);
    }

    public long getLocalSeekRangeStart() {
        // Same conversion as getLocalSeekRange, returning only the converted start.
        Timeline timeline = player.getTimeline();
        TimeRange seekableRange = player.getSeekableRange();
        return timeline.convertToLocalTime(seekableRange.getBegin());
    }

    public long getLocalSeekRangeEnd() {
        // Same conversion as getLocalSeekRange, returning only the converted end.
        Timeline timeline = player.getTimeline();
        TimeRange seekableRange = player.getSeekableRange();
        return timeline.convertToLocalTime(seekableRange.getEnd());
    }

    public Timeline getTimeline() {
        return player.getTimeline();
    }

    // *********************************************
    // Helper Methods
    // *********************************************

    private void logProfiles() {
        if (player.getCurrentItem() == null) {
            return;
        }

        List<Profile> profiles = player.getCurrentItem().getProfiles();
        if (profiles != null) {
            for (Profile profile : profiles) {
                Log.i(tag, "Profile bitrate: " + (profile.getBitRate()));
            }
        }
    }

    private void addCustomAdView() {
        if (viewGroup != null) {
            // The ad view is a WebView. It is added only when a container is set, and brought to
            // front so it overlays the video view.
            WebView customAdView = player.getCustomAdView();
            if (customAdView != null) {
                viewGroup.addView(customAdView);
                customAdView.setPadding(0, 0, 0, 0);
                // An initial scale of 100 is passed to WebView.setInitialScale, which takes a
                // percentage, so ad content starts at full size.
                customAdView.setInitialScale(100);
                customAdView.bringToFront();
            }
        }
    }

    // *********************************************
    // Interfaces
    // *********************************************

    public interface PlaybackManagerEventListener {

        public void onBufferStart();

        public void onBufferComplete(boolean isPlaying);

        public void onStateChange(MediaPlayerStatus status);

        public void onPrepared();

        public void onPlaying();

        public void onDimensionsChange(float height, float width);

        public void onComplete();

        public void onError(PSDKErrorCode pSDKErrorCode);

        public void onRateChange(float speedRate);

        public void onNativeError(int nativeError, int subError, String message);

        public void onDrmError(int nativeError, int subError, String message);

        public void onSeeking();

        public void onSeekCompleted(long position);

        /**
         * Receives the local seek range and the event time cut to a float.
         */
        void onTimeChanged(TimeRange localSeekRange, float localTime);
    }
}
