package com.npaw.youbora.adnalyzers;

import com.adobe.mediacore.AdBreakCompletedEventListener;
import com.adobe.mediacore.AdBreakPlaybackEvent;
import com.adobe.mediacore.AdBreakSkippedEventListener;
import com.adobe.mediacore.AdBreakStartedEventListener;
import com.adobe.mediacore.AdClickEvent;
import com.adobe.mediacore.AdClickedEventListener;
import com.adobe.mediacore.AdCompletedEventListener;
import com.adobe.mediacore.AdPlaybackEvent;
import com.adobe.mediacore.AdProgressEventListener;
import com.adobe.mediacore.AdResolutionCompleteEventListener;
import com.adobe.mediacore.AdStartedEventListener;
import com.adobe.mediacore.AudioUpdatedEventListener;
import com.adobe.mediacore.BufferEvent;
import com.adobe.mediacore.BufferPreparedEventListener;
import com.adobe.mediacore.BufferingBeginEventListener;
import com.adobe.mediacore.BufferingEndEventListener;
import com.adobe.mediacore.CaptionsUpdatedEventListener;
import com.adobe.mediacore.CookiesUpdatedEvent;
import com.adobe.mediacore.CookiesUpdatedEventListener;
import com.adobe.mediacore.DRMMetadataInfoEvent;
import com.adobe.mediacore.DRMMetadataInfoEventListener;
import com.adobe.mediacore.EventListener;
import com.adobe.mediacore.ItemCreatedEventListener;
import com.adobe.mediacore.ItemLoadCompleteEventListener;
import com.adobe.mediacore.ItemLoadErrorEventListener;
import com.adobe.mediacore.LoadInformationEvent;
import com.adobe.mediacore.LoadInformationEventListener;
import com.adobe.mediacore.MainManifestUpdatedEventListener;
import com.adobe.mediacore.MediaPlayer;
import com.adobe.mediacore.MediaPlayerEvent;
import com.adobe.mediacore.MediaPlayerItemEvent;
import com.adobe.mediacore.MediaPlayerItemLoaderErrorEvent;
import com.adobe.mediacore.MediaPlayerStatusChangeEvent;
import com.adobe.mediacore.MediaResource;
import com.adobe.mediacore.NotificationEvent;
import com.adobe.mediacore.NotificationEventListener;
import com.adobe.mediacore.PlayStartEventListener;
import com.adobe.mediacore.PlaybackRangeUpdatedEventListener;
import com.adobe.mediacore.PlaybackRateEvent;
import com.adobe.mediacore.PlaybackRatePlayingEventListener;
import com.adobe.mediacore.PlaybackRateSelectedEventListener;
import com.adobe.mediacore.ProfileChangeEventListener;
import com.adobe.mediacore.ProfileEvent;
import com.adobe.mediacore.ReservationEvent;
import com.adobe.mediacore.ReservationReachedEventListener;
import com.adobe.mediacore.SeekBeginEventListener;
import com.adobe.mediacore.SeekEndEventListener;
import com.adobe.mediacore.SeekEvent;
import com.adobe.mediacore.SeekPositionAdjustedEventListener;
import com.adobe.mediacore.SizeAvailableEvent;
import com.adobe.mediacore.SizeAvailableEventListener;
import com.adobe.mediacore.StatusChangeEventListener;
import com.adobe.mediacore.TimeChangeEvent;
import com.adobe.mediacore.TimeChangeEventListener;
import com.adobe.mediacore.TimedEventEvent;
import com.adobe.mediacore.TimedEventEventListener;
import com.adobe.mediacore.TimedMetadataEvent;
import com.adobe.mediacore.TimedMetadataEventListener;
import com.adobe.mediacore.TimedMetadataInBackgroundEventListener;
import com.adobe.mediacore.TimelineEvent;
import com.adobe.mediacore.TimelineUpdatedEventListener;
import com.adobe.mediacore.Version;
import com.adobe.mediacore.qos.metrics.PlaybackMetrics;
import com.adobe.mediacore.timeline.advertising.Ad;
import com.adobe.mediacore.timeline.advertising.AdAsset;
import com.npaw.youbora.plugins.PluginGeneric;
import com.npaw.youbora.youboralib.utils.YBLog;

/**
 * Adapts Primetime MediaPlayer events into the ad handler calls of AdnalyzerGeneric and serves ad
 * metadata from the ad that is currently playing.
 */
public class AdnalyzerPrimetime extends AdnalyzerGeneric {

    /**
     * This one instance is registered for every event type, and the same instance is what gets
     * removed in stopMonitoring.
     */
    private PlayerListener playerListener = new PlayerListener();
    /**
     * Ad playhead in milliseconds, taken from the last onAdProgress event. It is reset to 0 on
     * start, on stop and when an ad completes.
     */
    private long playheadMs;

    /**
     * Set by onAdStarted and cleared by onAdCompleted. While it is null, the duration and resource
     * getters fall back to the superclass.
     */
    private Ad currentAd;

    public AdnalyzerPrimetime(PluginGeneric plugin){
        super(plugin);
    }

    @Override
    public void startMonitoring(Object player) {
        // The superclass call comes first so that player is set before getPlayer() casts it.
        super.startMonitoring(player);
        if (getPlayer() != null) {
            // Registers for every MediaPlayerEvent value, not only ad events; the listener picks
            // out what it needs.
            for (MediaPlayerEvent event : MediaPlayerEvent.values()) {
                getPlayer().addEventListener(event, playerListener);
            }
        }
        currentAd = null;
        playheadMs = 0;
    }

    @Override
    public void stopMonitoring() {
        if (getPlayer() != null) {
            for (MediaPlayerEvent event : MediaPlayerEvent.values()) {
                getPlayer().addEventListener(event, playerListener);
                getPlayer().removeEventListener(event, playerListener);
            }
        }
        super.stopMonitoring();
        currentAd = null;
        playheadMs = 0;
    }

    private MediaPlayer getPlayer() {
        // Throws ClassCastException if the monitored object is not a MediaPlayer.
        return (MediaPlayer) player;
    }

    @Override
    public Double getAdDuration() {
        if (currentAd != null) {
            // Converts milliseconds to seconds, e.g. 15000 becomes 15.0.
            return (double) currentAd.getDuration() / 1000d;
        }
        return super.getAdDuration();
    }

    @Override
    public Double getAdBitrate() {
        // The metrics belong to the whole player, so they are reported as ad bitrate only while an
        // ad is showing.
        if (plugin.getViewManager().isShowingAds) {
            PlaybackMetrics metrics = getPlayer().getPlaybackMetrics();
            if (metrics != null) {
                return (double) metrics.getBitrate();
            }
        }
        return super.getAdBitrate();
    }

    @Override
    public String getAdResource() {
        // Walks ad, then primary asset, then resource; a null at any step falls back to the
        // superclass value.
        if (currentAd != null) {
            AdAsset adAsset = currentAd.getPrimaryAsset();
            if (adAsset != null) {
                MediaResource mediaResource = adAsset.getResource();
                if (mediaResource != null) {
                    return mediaResource.getUrl();
                }
            }
        }
        return super.getAdResource();
    }

    @Override
    public String getAdPlayerVersion() {
        return "Primetime" + Version.getVersion();
    }

    @Override
    public Double getAdPlayhead() {
        // Converts milliseconds to seconds, e.g. 2500 becomes 2.5. It is 0.0 before the first
        // progress event of an ad.
        return (double) playheadMs / 1000d;
    }

    @Override
    public String getAdPosition() {
        // Position is inferred from whether the content join has been sent, so this only ever
        // returns "pre" or "mid", never "post".
        if (plugin.getViewManager().isJoinSent) {
            return "mid";
        }
        else {
            return "pre";
        }
    }

    /**
     * Handles all common Primetime events
     */
    class PlayerListener implements AdBreakCompletedEventListener,
            AdBreakSkippedEventListener, AdBreakStartedEventListener, AdClickedEventListener,
            AdCompletedEventListener, AdProgressEventListener, AdResolutionCompleteEventListener,
            AdStartedEventListener, AudioUpdatedEventListener, BufferPreparedEventListener,
            BufferingBeginEventListener,
            BufferingEndEventListener, CaptionsUpdatedEventListener,
            CookiesUpdatedEventListener, DRMMetadataInfoEventListener,
            EventListener, ItemCreatedEventListener, ItemLoadCompleteEventListener,
            ItemLoadErrorEventListener, LoadInformationEventListener, MainManifestUpdatedEventListener,
            NotificationEventListener, PlayStartEventListener, PlaybackRangeUpdatedEventListener,
            PlaybackRatePlayingEventListener, PlaybackRateSelectedEventListener, ProfileChangeEventListener,
            ReservationReachedEventListener, SeekBeginEventListener, SeekEndEventListener,
            SeekPositionAdjustedEventListener, SizeAvailableEventListener, StatusChangeEventListener,
            TimeChangeEventListener, TimedEventEventListener, TimedMetadataEventListener,
            TimedMetadataInBackgroundEventListener, TimelineUpdatedEventListener {

        /**
         * Only the enclosing class creates this listener.
         */
        private PlayerListener() {}

        @Override
        public void onAdBreakCompleted(AdBreakPlaybackEvent adBreakPlaybackEvent) {}

        @Override
        public void onAdBreakSkipped(AdBreakPlaybackEvent adBreakPlaybackEvent) {
            skipAdHandler();
        }

        @Override
        public void onAdBreakStarted(AdBreakPlaybackEvent adBreakPlaybackEvent) {}

        @Override
        public void onAdClicked(AdClickEvent adClickEvent) {}

        @Override
        public void onAdCompleted(AdPlaybackEvent adPlaybackEvent) {
            YBLog.debug("onAdCompleted");
            // The ad is ended before the fields are reset, so the getters still return the
            // finishing ad's values while the handler runs.
            endedAdHandler();
            currentAd = null;
            playheadMs = 0;
        }

        @Override
        public void onAdProgress(AdPlaybackEvent adPlaybackEvent) {
            YBLog.debug("onAdProgress");
            // The cast to long drops any fractional milliseconds.
            playheadMs = (long) adPlaybackEvent.getTime();

            // The ad join is sent on the first progress event rather than on start. The flag stops
            // it from repeating on every later progress tick.
            if (!plugin.getViewManager().isAdJoinSent) {
                joinAdHandler();
            }
        }

        @Override
        public void onAdResolutionComplete() {}

        @Override
        public void onAdStarted(AdPlaybackEvent adPlaybackEvent) {
            YBLog.debug("onAdStarted");
            // The ad is stored before playAdHandler so the getters already describe the new ad.
            currentAd = adPlaybackEvent.getAd();
            playAdHandler();
        }

        @Override
        public void onAudioUpdated(MediaPlayerItemEvent mediaPlayerItemEvent) {}

        @Override
        public void onBufferPrepared() {}

        @Override
        public void onBufferingBegin(BufferEvent bufferEvent) {
            // Buffering events also fire for content, so they are forwarded only while an ad is
            // showing.
            if (plugin.getViewManager().isShowingAds) {
                YBLog.debug("onBufferingBegin (ad)");
                bufferingAdHandler();
            }
        }

        @Override
        public void onBufferingEnd(BufferEvent bufferEvent) {
            if (plugin.getViewManager().isShowingAds) {
                YBLog.debug("onBufferingEnd (ad)");
                bufferedAdHandler();
            }
        }

        @Override
        public void onCaptionsUpdated(MediaPlayerItemEvent mediaPlayerItemEvent) {}

        @Override
        public void onCookiesUpdated(CookiesUpdatedEvent cookiesUpdatedEvent) {
            YBLog.debug("onCookiesUpdated");
        }

        @Override
        public void onDRMMetadataInfo(DRMMetadataInfoEvent drmMetadataInfoEvent) {}

        @Override
        public void onItemCreated(MediaPlayerItemEvent mediaPlayerItemEvent) {}

        @Override
        public void onLoadComplete(MediaPlayerItemEvent mediaPlayerItemEvent) {}

        @Override
        public void onLoadError(MediaPlayerItemLoaderErrorEvent mediaPlayerItemLoaderErrorEvent) {}

        @Override
        public void onLoadInformation(LoadInformationEvent loadInformationEvent) {}

        @Override
        public void onMainManifestUpdated(MediaPlayerItemEvent mediaPlayerItemEvent) {}

        @Override
        public void onNotification(NotificationEvent notificationEvent) {}

        @Override
        public void onPlayStart() {}

        @Override
        public void onPlaybackRangeUpdated(MediaPlayerItemEvent mediaPlayerItemEvent) {}

        @Override
        public void onRatePlaying(PlaybackRateEvent playbackRateEvent) {}

        @Override
        public void onRateSelected(PlaybackRateEvent playbackRateEvent) {}

        @Override
        public void onProfileChanged(ProfileEvent profileEvent) {}

        @Override
        public void onReservationReached(ReservationEvent reservationEvent) {}

        @Override
        public void onSeekBegin(SeekEvent seekEvent) {}

        @Override
        public void onSeekEnd(SeekEvent seekEvent) {}

        @Override
        public void onPositionAdjusted(SeekEvent seekEvent) {}

        @Override
        public void onSizeAvailable(SizeAvailableEvent sizeAvailableEvent) {}

        @Override
        public void onStatusChanged(MediaPlayerStatusChangeEvent mediaPlayerStatusChangeEvent) {
            // Status changes outside ads are ignored, and so are statuses other than the three
            // handled below.
            if (plugin.getViewManager().isShowingAds) {
                YBLog.debug("onStatusChanged (ad): " + mediaPlayerStatusChangeEvent.getStatus());

                switch (mediaPlayerStatusChangeEvent.getStatus()) {
                    case PAUSED:
                        pauseAdHandler();
                        break;
                    case PLAYING:
                        resumeAdHandler();
                        break;
                    // Both COMPLETE and ERROR end the ad. Unlike onAdCompleted, this path leaves
                    // currentAd and playheadMs as they are.
                    case COMPLETE:
                    case ERROR:
                        endedAdHandler();
                        break;
                }
            }
        }

        @Override
        public void onTimeChanged(TimeChangeEvent timeChangeEvent) {}

        @Override
        public void onTimedEvent(TimedEventEvent timedEventEvent) {}

        @Override
        public void onTimedMetadata(TimedMetadataEvent timedMetadataEvent) {}

        @Override
        public void onTimelineUpdated(TimelineEvent timelineEvent) {}

    }

}
