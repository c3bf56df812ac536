/*
 * Bridges a Primetime MediaPlayer to the Youbora PlayerAdapter lifecycle by turning player events
 * into start, join, pause, resume, buffer, seek, stop and error calls on the base adapter. The
 * constructor subscribes this object to seven player events, and each callback forwards one event.
 * Start and buffer events are held back while the plugin's ads adapter is an AdobeAdsAdapter that
 * reports an ad in progress, so the two adapters share state only through that flag. Getters read
 * playhead, duration, bitrate, dropped frames, rendition and resource from the player each time
 * they are called.
 */
package com.npaw.youbora.lib6.adobe

import com.adobe.mediacore.BufferEvent
import com.adobe.mediacore.BufferingBeginEventListener
import com.adobe.mediacore.BufferingEndEventListener
import com.adobe.mediacore.MediaPlayer
import com.adobe.mediacore.MediaPlayerEvent
import com.adobe.mediacore.MediaPlayerStatus
import com.adobe.mediacore.MediaPlayerStatusChangeEvent
import com.adobe.mediacore.PlayStartEventListener
import com.adobe.mediacore.SeekBeginEventListener
import com.adobe.mediacore.SeekEndEventListener
import com.adobe.mediacore.SeekEvent
import com.adobe.mediacore.StatusChangeEventListener
import com.adobe.mediacore.TimeChangeEvent
import com.adobe.mediacore.TimeChangeEventListener
import com.adobe.mediacore.Version
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.YouboraUtil
import com.npaw.youbora.lib6.adapter.PlayerAdapter

open class AdobeAdapter(player: MediaPlayer) : PlayerAdapter<MediaPlayer>(player), BufferingBeginEventListener, BufferingEndEventListener, PlayStartEventListener, SeekBeginEventListener, SeekEndEventListener, StatusChangeEventListener, TimeChangeEventListener {

    /**
     * Set to true by the first PLAY_START callback and never reset here; until then onTimeChanged
     * does nothing.
     */
    var firstJoinSent = false

    init {
        // Listeners are attached during construction, so the player must already accept listeners;
        // unregisterListeners removes the same seven event types.
        registerListeners()
    }

    override fun getBitrate(): Long? {
        return currentBitrate()
    }

    override fun getDroppedFrames(): Int? {
        return droppedFrameCount()
    }

    override fun getDuration(): Double? {
        return durationSeconds()
    }

    override fun getIsLive(): Boolean? {
        return isLiveStream()
    }

    override fun getPlayhead(): Double? {
        return playheadSeconds()
    }

    override fun registerListeners() {
        super.registerListeners()
        this.player.addEventListener(MediaPlayerEvent.STATUS_CHANGED, this)
        this.player.addEventListener(MediaPlayerEvent.PLAY_START, this)
        this.player.addEventListener(MediaPlayerEvent.BUFFERING_BEGIN, this)
        this.player.addEventListener(MediaPlayerEvent.BUFFERING_END, this)
        this.player.addEventListener(MediaPlayerEvent.SEEK_BEGIN, this)
        this.player.addEventListener(MediaPlayerEvent.SEEK_END, this)
        this.player.addEventListener(MediaPlayerEvent.TIME_CHANGED, this)
    }

    override fun unregisterListeners() {
        super.unregisterListeners()
        this.player.removeEventListener(MediaPlayerEvent.STATUS_CHANGED, this)
        this.player.removeEventListener(MediaPlayerEvent.PLAY_START, this)
        this.player.removeEventListener(MediaPlayerEvent.BUFFERING_BEGIN, this)
        this.player.removeEventListener(MediaPlayerEvent.BUFFERING_END, this)
        this.player.removeEventListener(MediaPlayerEvent.SEEK_BEGIN, this)
        this.player.removeEventListener(MediaPlayerEvent.SEEK_END, this)
        this.player.removeEventListener(MediaPlayerEvent.TIME_CHANGED, this)
    }

    override fun onStatusChanged(event: MediaPlayerStatusChangeEvent?) {
        YouboraLog.debug("onStatusChanged: " + event?.status)
        event?.status?.let { status ->
            when (status) {
                MediaPlayerStatus.PREPARING -> {
                    fireStart()
                }
                // Resume is fired first so a paused view continues; start is skipped during an ad
                // so ad playback does not begin a content view.
                MediaPlayerStatus.PLAYING -> {
                    fireResume()
                    if (!isAdPlaying) {
                        fireStart()
                    }
                }
                MediaPlayerStatus.PAUSED -> firePause()
                MediaPlayerStatus.COMPLETE -> fireStop()
                // The DESCRIPTION value becomes the error message and the PSDK code the error
                // code, while all four PSDK and native values are packed into one text passed as
                // the third argument.
                MediaPlayerStatus.ERROR -> {
                    val metadata = event.metadata
                    val psdkError = metadata.getValue("PSDK_ERROR")
                    val nativeError = metadata.getValue("NATIVE_ERROR")
                    val psdkCode = metadata.getValue("PSDK_ERROR_CODE")
                    val nativeCode = metadata.getValue("NATIVE_ERROR_CODE")

                    fireFatalError(metadata.getValue("DESCRIPTION"), psdkCode, "PSDK Code: $psdkCode PSDK description: $psdkError Native Code: $nativeCode Native Description: $nativeError")
                }
                else -> {}
            }
        }
    }

    /**
     * Runs on every TIME_CHANGED event once the first join was sent, so start and join are
     * requested repeatedly; after an ad break ends and the flag drops, the next time update starts
     * and joins content again.
     */
    override fun onTimeChanged(event: TimeChangeEvent?) {
        if (firstJoinSent && !isAdPlaying) {
            fireStart()
            fireJoin()
        }
    }

    /**
     * Join is fired here whatever the ad state, and the flag that enables onTimeChanged is set
     * only afterwards.
     */
    override fun onPlayStart() {
        fireJoin()
        firstJoinSent = true
    }

    /**
     * Buffering during an ad is left to AdobeAdsAdapter, which listens for the same events.
     */
    override fun onBufferingBegin(event: BufferEvent?) {
        if (!isAdPlaying) {
            fireBufferBegin()
        }
    }

    override fun onBufferingEnd(event: BufferEvent?) {
        if (!isAdPlaying) {
            fireBufferEnd()
        }
    }

    /**
     * Seek events are not gated by ad state, unlike buffering.
     */
    override fun onSeekBegin(event: SeekEvent?) {
        fireSeekBegin()
    }

    override fun onSeekEnd(event: SeekEvent?) {
        fireSeekEnd()
    }

    /**
     * The timeline maps player time to local content time; a local time of 45000 gives 45.0
     * seconds.
     */
    private fun playheadSeconds(): Double {
        return this.player.timeline.convertToLocalTime(this.player.currentTime).toDouble() / 1000
    }

    /**
     * The playback range duration is converted the same way, so 600000 becomes 600.0 seconds.
     */
    private fun durationSeconds(): Double {
        return this.player.timeline.convertToLocalTime(player.playbackRange.duration).toDouble() / 1000
    }

    private fun isLiveStream(): Boolean {
        return this.player.currentItem.isLive
    }

    private fun currentBitrate(): Long {
        return this.player.playbackMetrics.bitrate
    }

    /**
     * Builds the rendition from the selected profile's width and height plus the current bitrate;
     * without a selected profile the base adapter's value is used.
     */
    override fun getRendition(): String? {
        return this.player.currentItem.selectedProfile?.let {
            YouboraUtil.buildRenditionString(it.width, it.height, currentBitrate())
        } ?: super.getRendition()
    }

    override fun getResource(): String {
        return this.player.currentItem.resource.url
    }

    private fun droppedFrameCount(): Int {
        return this.player.playbackMetrics.droppedFramesCount.toInt()
    }

    override fun getPlayerVersion(): String = Version.getVersion()

    /**
     * Evaluates to "6.4.0-Primetime" with the player name below.
     */
    override fun getVersion(): String = "6.4.0-" + getPlayerName()

    override fun getPlayerName(): String = "Primetime"

    /**
     * False when there is no plugin, no ads adapter, or an ads adapter of another type; otherwise
     * mirrors AdobeAdsAdapter.isAdPlaying.
     */
    private val isAdPlaying: Boolean
        get() = plugin?.adsAdapter?.let { if (it is AdobeAdsAdapter) it.isAdPlaying else false } ?: false
}
