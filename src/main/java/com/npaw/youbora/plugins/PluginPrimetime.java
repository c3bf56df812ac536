/*
 * Connects an Adobe Primetime MediaPlayer to the generic plugin so that player events and player
 * state reach the base class's view tracking. startMonitoring registers one inner listener object
 * for every MediaPlayerEvent value and, when a Context is present, attaches a QOSProvider to the
 * player; stopMonitoring removes that same listener and detaches the provider. The listener turns
 * status, buffering, seek, load-error and ad-break callbacks into the inherited handler calls. The
 * getter overrides read playhead, duration, bitrate, rendition, resource and throughput from the
 * player, and fall back to the superclass values when the player has nothing to give. The
 * adnalyzer is built in init, started at the end of startMonitoring and stopped before
 * super.stopMonitoring.
 */
package com.npaw.youbora.plugins;

import android.content.Context;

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
import com.adobe.mediacore.MediaPlayerItem;
import com.adobe.mediacore.MediaPlayerItemEvent;
import com.adobe.mediacore.MediaPlayerItemLoaderErrorEvent;
import com.adobe.mediacore.MediaPlayerStatusChangeEvent;
import com.adobe.mediacore.MediaResource;
import com.adobe.mediacore.NotificationEvent;
import com.adobe.mediacore.NotificationEventListener;
import com.adobe.mediacore.PSDKErrorCode;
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
import com.adobe.mediacore.info.Profile;
import com.adobe.mediacore.metadata.Metadata;
import com.adobe.mediacore.qos.QOSProvider;
import com.adobe.mediacore.qos.metrics.PlaybackMetrics;
import com.adobe.mediacore.timeline.Timeline;
import com.adobe.mediacore.utils.TimeRange;
import com.npaw.youbora.adnalyzers.AdnalyzerPrimetime;
import com.npaw.youbora.youboralib.utils.Utils;
import com.npaw.youbora.youboralib.utils.YBLog;

import java.util.Map;

import org.json.JSONException;

/**
 * Every getter override reads the player through getPlayer(), so they rely on this.player holding
 * a Primetime MediaPlayer.
 */
public class PluginPrimetime  extends PluginGeneric{

  /**
   * Set only in startMonitoring when both a player and a context exist; set back to null in
   * stopMonitoring, and getThroughput checks it for null before use.
   */
  private QOSProvider qosProvider;

  /**
   * May stay null; in that case no QOSProvider is created and getThroughput always returns the
   * superclass value.
   */
  private Context context = null;
  /**
   * A single instance is registered for every event type, and stopMonitoring must pass this same
   * instance to removeEventListener so that each registration is removed.
   */
  private EventListener eventListener;

  /**
   * Options go to the superclass constructor, and the context is stored only after it returns.
   */
  public PluginPrimetime(Context context, Map<String, Object> options) {
    super(options);
    this.context = context;
  }
  public PluginPrimetime(Context context, String options) throws JSONException {
    super(options);
    this.context = context;
  }

  /**
   * The version string is the number with the plugin name appended and no separator, giving
   * "5.3.1Primetime-Android".
   */
  @Override
  protected void init() {
    super.init();

    this.pluginName = "Primetime-Android";
    this.pluginVersion = "5.3.1"+this.pluginName;

    // The adnalyzer is created here so that startMonitoring and stopMonitoring can always call it.
    this.adnalyzer = new AdnalyzerPrimetime(this);
  }

  /**
   * getPlayer() casts this.player, so the player is read only after super.startMonitoring(player)
   * has run.
   */
  @Override
  public void startMonitoring(Object player) {
    super.startMonitoring(player);

    MediaPlayer mp = this.getPlayer();
    if (mp != null) {
      eventListener = new PrimetimeEventListener();
      // The listener implements every listener interface, so the same object fits each event
      // constant in this loop.
      for (MediaPlayerEvent e : MediaPlayerEvent.values()) {
        mp.addEventListener(e, eventListener);
      }
      // The QOSProvider needs an Android Context; without one, throughput reporting falls back to
      // the superclass.
      if (context != null) {
        qosProvider = new QOSProvider(context);
        qosProvider.attachMediaPlayer(mp);
      }

    }

    // The adnalyzer is started even when the player is null or is not a MediaPlayer.
    this.adnalyzer.startMonitoring(player);
  }

  /**
   * Teardown reads the player before super.stopMonitoring runs, then stops the adnalyzer, then
   * detaches and clears the QOS provider.
   */
  @Override
  public void stopMonitoring() {
    MediaPlayer mp = this.getPlayer();
    if (mp != null) {
      for (MediaPlayerEvent e : MediaPlayerEvent.values()) {
        mp.removeEventListener(e, eventListener);
      }
    }

    this.adnalyzer.stopMonitoring();
    if (qosProvider != null) {
      qosProvider.detachMediaPlayer();
      qosProvider = null;
    }
    super.stopMonitoring();
  }

  /**
   * Overrides the buffer-end path used by onBufferingEnd. If 30 ms have passed on the buffer
   * chrono, the chrono is stopped and isBuffering cleared with no report. If 120 ms have passed,
   * the superclass reports the buffer as usual.
   */
  @Override
  public void bufferedHandler() {

    // Buffers shorter than 50 ms are discarded instead of reported
    if (this.viewManager.chronoBuffer.getDeltaTime(false) < 50) {
      this.viewManager.chronoBuffer.stop();
      this.viewManager.isBuffering = false;
    } else {
      super.bufferedHandler();
    }

  }

  /**
   * The player's current time goes through the timeline's local-time conversion and is divided by
   * 1000, so 65000 becomes 65.0. Without a timeline the superclass value is used.
   */
  @Override
  public Double getPlayhead() {
    Timeline t = getPlayer().getTimeline();
    if (t != null) {
      double playhead = t.convertToLocalTime(getPlayer().getCurrentTime());
      return playhead / 1000;
    }
    return super.getPlayhead();
  }

  /**
   * Needs both a timeline and a playback range. The range duration is converted the same way as
   * the playhead and divided by 1000.
   */
  @Override
  public Double getMediaDuration() {
    Timeline t = getPlayer().getTimeline();
    if (t != null) {
      TimeRange tr = getPlayer().getPlaybackRange();
      if (tr != null) {
        double duration = t.convertToLocalTime(tr.getDuration());
        return duration / 1000;
      }
    }
    return super.getMediaDuration();
  }

  /**
   * Uses the current item's live flag; when there is no item yet, the superclass decides.
   */
  @Override
  public Boolean getIsLive() {
    MediaPlayerItem item = getPlayer().getCurrentItem();
    if (item != null) {
      return item.isLive();
    }
    return super.getIsLive();
  }

  /**
   * While ads are showing, the superclass value is returned, so the content player's metrics are
   * not reported for ad playback.
   */
  @Override
  public Double getBitrate() {
    if (this.viewManager.isShowingAds) {
      return super.getBitrate();
    }
    PlaybackMetrics p = getPlayer().getPlaybackMetrics();
    if (p != null) {
      // The metrics bitrate is widened to double with no scaling.
      return (double)p.getBitrate();
    }
    return super.getBitrate();
  }

  /**
   * Follows the same ad rule as getBitrate. Otherwise the selected profile's width, height and
   * bitrate are formatted by Utils.buildRenditionString.
   */
  @Override
  public String getRendition() {
    if (this.viewManager.isShowingAds) {
      return super.getRendition();
    }
    MediaPlayerItem item = getPlayer().getCurrentItem();
    Profile prof = item != null ? item.getSelectedProfile() : null;
    if (prof != null) {
      int bitRate = prof.getBitRate();
      return Utils.buildRenditionString(prof.getWidth(), prof.getHeight(), bitRate);
    }
    return super.getRendition();
  }

  @Override
  public String getPlayerVersion() {
    // "Primetime" is joined directly to the library version string with no separator.
    return "Primetime" + Version.getVersion();
  }

  /**
   * Returns the URL of the current item's resource, or the superclass value when the item or
   * resource is missing.
   */
  @Override
  public String getResource() {
    MediaPlayerItem item = getPlayer().getCurrentItem();
    if (item != null) {
      MediaResource r = item.getResource();
      if (r != null) {
        return r.getUrl();
      }
    }
    return super.getResource();
  }

  @Override
  public Double getThroughput() {
    // Perceived bandwidth is used only when it is greater than zero; zero or negative values fall
    // back to the superclass. Note that getPlaybackInformation() is called once for the test and
    // once for the value.
    if (qosProvider != null && qosProvider.getPlaybackInformation().getPerceivedBandwidth() > 0) {
      return (double) qosProvider.getPlaybackInformation().getPerceivedBandwidth();
    }
    return super.getThroughput();
  }

  /**
   * The cast throws ClassCastException if this.player holds any other type.
   */
  private MediaPlayer getPlayer(){
    return (MediaPlayer) this.player;
  }

  /**
   * Implements every Primetime listener interface so that one object can be registered for all
   * event types. As a non-static inner class it calls the outer plugin's handlers and reads
   * viewManager, adnalyzer and autoDetectStart directly.
   */
  class PrimetimeEventListener implements
      AdBreakCompletedEventListener, AdBreakSkippedEventListener, AdBreakStartedEventListener, AdClickedEventListener,
      AdCompletedEventListener, AdProgressEventListener, AdResolutionCompleteEventListener, AdStartedEventListener,
      AudioUpdatedEventListener, BufferPreparedEventListener, BufferingBeginEventListener, BufferingEndEventListener,
      CaptionsUpdatedEventListener, CookiesUpdatedEventListener, DRMMetadataInfoEventListener, EventListener,
      ItemCreatedEventListener, ItemLoadCompleteEventListener, ItemLoadErrorEventListener, LoadInformationEventListener,
      MainManifestUpdatedEventListener, NotificationEventListener,PlayStartEventListener, PlaybackRangeUpdatedEventListener,
      PlaybackRatePlayingEventListener, PlaybackRateSelectedEventListener, ProfileChangeEventListener, ReservationReachedEventListener,
      SeekBeginEventListener, SeekEndEventListener, SeekPositionAdjustedEventListener, SizeAvailableEventListener,
      StatusChangeEventListener,TimeChangeEventListener, TimedEventEventListener, TimedMetadataEventListener,
      TimedMetadataInBackgroundEventListener, TimelineUpdatedEventListener{

    private PrimetimeEventListener() {}

    /**
     * Without an adnalyzer the ad break is reported as an ignored ad. joinHandler is called in
     * both cases, so content resuming after a break can count as joined.
     */
    @Override
    public void onAdBreakCompleted(AdBreakPlaybackEvent adBreakPlaybackEvent) {
      YBLog.debug("onBreakCompleted");
      if(adnalyzer == null){
        ignoredAdHandler();
      }
      joinHandler();
    }

    @Override
    public void onAdBreakSkipped(AdBreakPlaybackEvent adBreakPlaybackEvent) {
      YBLog.debug("onAdBreakSkipped");
      if(adnalyzer == null){
        ignoredAdHandler();
      }
    }

    /**
     * Starts ignoring ads only when no adnalyzer exists; otherwise ad breaks are left to the
     * adnalyzer.
     */
    @Override
    public void onAdBreakStarted(AdBreakPlaybackEvent adBreakPlaybackEvent) {
      YBLog.debug("onAdBreakStarted");
      if(adnalyzer == null){
        ignoringAdHandler();
      }

    }

    /**
     * Here and in the other handlers that only call YBLog.debug, the callback exists to meet the
     * listener interfaces and changes no state.
     */
    @Override
    public void onAdClicked(AdClickEvent adClickEvent) {
      YBLog.debug("onAdClicked");
    }

    @Override
    public void onAdCompleted(AdPlaybackEvent adPlaybackEvent) {
      YBLog.debug("onAdCompleted");
    }

    @Override
    public void onAdProgress(AdPlaybackEvent adPlaybackEvent) {
      YBLog.debug("onAdProgress");
    }

    @Override
    public void onAdResolutionComplete() {
      YBLog.debug("onAdResolutionComplete");
    }

    @Override
    public void onAdStarted(AdPlaybackEvent adPlaybackEvent) {
      YBLog.debug("onAdStarted");
    }

    @Override
    public void onAudioUpdated(MediaPlayerItemEvent mediaPlayerItemEvent) {
      YBLog.debug("onAudioUpdated");
    }

    @Override
    public void onBufferPrepared() {
      YBLog.debug("onBufferPrepared");
    }

    /**
     * Buffering counts as a buffer only after the start has been sent. Before that, it opens the
     * view through playHandler when autoDetectStart is set; otherwise it is only logged.
     */
    @Override
    public void onBufferingBegin(BufferEvent bufferEvent) {
      YBLog.debug("onBufferingBegin");
      if(viewManager.isStartSent)
        bufferingHandler();
      else if(autoDetectStart)
        playHandler();
      else
        YBLog.debug("Ignoring start event");
    }

    /**
     * Buffer ends before the start are dropped. Later ones go through the overridden
     * bufferedHandler and its 50 ms filter.
     */
    @Override
    public void onBufferingEnd(BufferEvent bufferEvent) {
      YBLog.debug("onBufferingEnd");
      if(viewManager.isStartSent)
        bufferedHandler();
    }

    @Override
    public void onCaptionsUpdated(MediaPlayerItemEvent mediaPlayerItemEvent) {
      YBLog.debug("onCaptionsUpdated");
    }

    @Override
    public void onCookiesUpdated(CookiesUpdatedEvent cookiesUpdatedEvent) {
      YBLog.debug("onCookiesUpdated");
    }

    @Override
    public void onDRMMetadataInfo(DRMMetadataInfoEvent DRMMetadataInfoEvent) {
      YBLog.debug("onDRMMetadataInfo");
    }

    @Override
    public void onItemCreated(MediaPlayerItemEvent mediaPlayerItemEvent) {
      YBLog.debug("onItemCreated");
    }

    @Override
    public void onLoadComplete(MediaPlayerItemEvent mediaPlayerItemEvent) {
      YBLog.debug("onLoadComplete");
    }

    /**
     * The PSDK error code's enum name becomes the message and its numeric value, turned into a
     * string, becomes the code.
     */
    @Override
    public void onLoadError(MediaPlayerItemLoaderErrorEvent mediaPlayerItemLoaderErrorEvent) {
      YBLog.debug("onLoadError");
      PSDKErrorCode errorCode = mediaPlayerItemLoaderErrorEvent.getError();
      errorHandler(errorCode.name(), Integer.toString(errorCode.getError()));
    }

    @Override
    public void onLoadInformation(LoadInformationEvent loadInformationEvent) {
      YBLog.debug("onLoadInformation");
    }

    @Override
    public void onMainManifestUpdated(MediaPlayerItemEvent mediaPlayerItemEvent) {
      YBLog.debug("onMainManifestUpdated");
    }

    @Override
    public void onNotification(NotificationEvent notificationEvent) {
      YBLog.debug("onNotification");
    }

    /**
     * Play start marks the join.
     */
    @Override
    public void onPlayStart() {
      YBLog.debug("onPlayStart");
      joinHandler();
    }

    @Override
    public void onPlaybackRangeUpdated(MediaPlayerItemEvent mediaPlayerItemEvent) {
      YBLog.debug("onPlaybackRangeUpdated");
    }

    @Override
    public void onRatePlaying(PlaybackRateEvent playbackRateEvent) {
      YBLog.debug("onRatePlaying");
    }

    @Override
    public void onRateSelected(PlaybackRateEvent playbackRateEvent) {
      YBLog.debug("onRateSelected");
    }

    @Override
    public void onProfileChanged(ProfileEvent profileEvent) {
      YBLog.debug("onProfileChanged");
    }

    @Override
    public void onReservationReached(ReservationEvent reservationEvent) {
      YBLog.debug("onReservationReached");
    }

    /**
     * Seek begin and end map one to one onto seekingHandler and seekedHandler.
     */
    @Override
    public void onSeekBegin(SeekEvent seekEvent) {
      YBLog.debug("onSeekBegin");
      seekingHandler();
    }

    @Override
    public void onSeekEnd(SeekEvent seekEvent) {
      YBLog.debug("onSeekEnd");
      seekedHandler();
    }

    @Override
    public void onPositionAdjusted(SeekEvent seekEvent) {
      YBLog.debug("onPositionAdjusted");
    }

    @Override
    public void onSizeAvailable(SizeAvailableEvent sizeAvailableEvent) {
      YBLog.debug("onSizeAvailable");
    }

    /**
     * COMPLETE ends the view, ERROR reports an error, PAUSED and PLAYING map to pause and resume,
     * and PREPARING may start a view. Other statuses are only logged.
     */
    @Override
    public void onStatusChanged(MediaPlayerStatusChangeEvent mediaPlayerStatusChangeEvent) {
      YBLog.debug("onStatusChanged: " + mediaPlayerStatusChangeEvent.getStatus());
      switch(mediaPlayerStatusChangeEvent.getStatus()) {
        case COMPLETE:
          endedHandler();
          break;
        case ERROR:
          // Builds the code and message from the PSDK values, with the native part added only when
          // NATIVE_ERROR_CODE is present. For example, codes "1000" and "-5" give "PSDK: 1000,
          // NATIVE: -5". The description is passed as a third argument.
          Metadata metadata = mediaPlayerStatusChangeEvent.getMetadata();
          if (metadata != null) {
            //PSDK error
            String psdkErroeMessage = metadata.getValue("PSDK_ERROR");
            String nativeErrorMessage = metadata.getValue("NATIVE_ERROR");
            String psdkErrorCode = metadata.getValue("PSDK_ERROR_CODE");
            String nativeErrorCode = metadata.getValue("NATIVE_ERROR_CODE");
            String pluginCode = "PSDK: " + psdkErrorCode + (nativeErrorCode != null ? ", NATIVE: " + nativeErrorCode : "");
            String pluginMessage = "PSDK: " + psdkErroeMessage + (nativeErrorCode != null ? ", NATIVE: " + nativeErrorMessage : "");
            String pluginDescription = metadata.getValue("DESCRIPTION");
            errorHandler(pluginMessage, pluginCode, pluginDescription);
          } else{
            // With no metadata, the error is reported with a null message.
            errorHandler(null);
          }
          YBLog.debug(mediaPlayerStatusChangeEvent.toString());
          break;
        case PAUSED:
          pauseHandler();
          break;
        case PLAYING:
          resumeHandler();
          break;
        // Same start rule as onBufferingBegin without a sent start: the view opens only when
        // autoDetectStart is set.
        case PREPARING:
          if (autoDetectStart) {
            playHandler();
          }else
          YBLog.debug("Ignoring start event");
          break;
      }
    }

    @Override
    public void onTimeChanged(TimeChangeEvent timeChangeEvent) {
      YBLog.debug("onTimeChanged");
    }

    @Override
    public void onTimedEvent(TimedEventEvent timedEventEvent) {
      // Only the timed event's description is logged; nothing is reported.
      YBLog.debug("onTimedEvent: " + timedEventEvent.getDescription());
    }

    @Override
    public void onTimedMetadata(TimedMetadataEvent timedMetadataEvent) {
      YBLog.debug("onTimedMetadata");
    }

    @Override
    public void onTimelineUpdated(TimelineEvent timelineEvent) {
      YBLog.debug("onTimelineUpdated");
    }
  }
}
