/*
 * Reports Primetime ad playback to the Youbora ads lifecycle from the same MediaPlayer that feeds
 * the content adapter. AD_START stores the ad and raises isAdPlaying, AD_PROGRESS fires join and
 * records elapsed ad time, AD_COMPLETE stops and clears per-ad state through the overridden
 * fireStop, and AD_BREAK_COMPLETE lowers isAdPlaying. AdobeAdapter reads isAdPlaying to hold back
 * its own start and buffer events, so that flag spans a whole break while currentAd and adTime
 * describe one ad. Duration, resource and playhead come from the current ad when one is stored and
 * fall back to the base adapter otherwise.
 */
package com.npaw.youbora.lib6.adobe

import com.adobe.mediacore.AdBreakCompletedEventListener
import com.adobe.mediacore.AdBreakPlaybackEvent
import com.adobe.mediacore.AdBreakSkippedEventListener
import com.adobe.mediacore.AdClickEvent
import com.adobe.mediacore.AdClickedEventListener
import com.adobe.mediacore.AdCompletedEventListener
import com.adobe.mediacore.AdPlaybackEvent
import com.adobe.mediacore.AdProgressEventListener
import com.adobe.mediacore.AdStartedEventListener
import com.adobe.mediacore.BufferEvent
import com.adobe.mediacore.BufferingBeginEventListener
import com.adobe.mediacore.BufferingEndEventListener
import com.adobe.mediacore.MediaPlayer
import com.adobe.mediacore.MediaPlayerEvent
import com.adobe.mediacore.MediaPlayerStatus
import com.adobe.mediacore.MediaPlayerStatusChangeEvent
import com.adobe.mediacore.StatusChangeEventListener
import com.adobe.mediacore.Version
import com.adobe.mediacore.timeline.advertising.Ad
import com.npaw.youbora.lib6.adapter.PlayerAdapter

open class AdobeAdsAdapter(player: MediaPlayer) : PlayerAdapter<MediaPlayer>(player), AdBreakCompletedEventListener, AdBreakSkippedEventListener, AdClickedEventListener, AdCompletedEventListener, AdProgressEventListener, AdStartedEventListener, BufferingBeginEventListener, BufferingEndEventListener, StatusChangeEventListener {

    /**
     * Ad from the last AD_START; null before any ad and after each stop.
     */
    var currentAd: Ad? = null
    /**
     * Latest ad time from AD_PROGRESS, truncated to Int and treated as milliseconds by
     * getPlayhead; reset to 0 on stop.
     */
    var adTime: Int = 0
    /**
     * Stays true across consecutive ads of a break, from AD_START until AD_BREAK_COMPLETE.
     */
    var isAdPlaying: Boolean = false

    init {
        registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()
        this.player.addEventListener(MediaPlayerEvent.AD_START, this)
        this.player.addEventListener(MediaPlayerEvent.AD_PROGRESS, this)
        this.player.addEventListener(MediaPlayerEvent.AD_COMPLETE, this)
        this.player.addEventListener(MediaPlayerEvent.AD_BREAK_SKIPPED, this)
        this.player.addEventListener(MediaPlayerEvent.AD_CLICK, this)
        this.player.addEventListener(MediaPlayerEvent.BUFFERING_BEGIN, this)
        this.player.addEventListener(MediaPlayerEvent.BUFFERING_END, this)
        this.player.addEventListener(MediaPlayerEvent.STATUS_CHANGED, this)
        this.player.addEventListener(MediaPlayerEvent.AD_BREAK_COMPLETE, this)
    }

    override fun unregisterListeners() {
        super.unregisterListeners()
        this.player.removeEventListener(MediaPlayerEvent.AD_START, this)
        this.player.removeEventListener(MediaPlayerEvent.AD_PROGRESS, this)
        this.player.removeEventListener(MediaPlayerEvent.AD_COMPLETE, this)
        this.player.removeEventListener(MediaPlayerEvent.AD_BREAK_SKIPPED, this)
        this.player.removeEventListener(MediaPlayerEvent.AD_CLICK, this)
        this.player.removeEventListener(MediaPlayerEvent.BUFFERING_BEGIN, this)
        this.player.removeEventListener(MediaPlayerEvent.BUFFERING_END, this)
        this.player.removeEventListener(MediaPlayerEvent.STATUS_CHANGED, this)
        this.player.removeEventListener(MediaPlayerEvent.AD_BREAK_COMPLETE, this)
    }

    override fun onAdStarted(event: AdPlaybackEvent?) {
        this.currentAd = event?.ad
        this.isAdPlaying = true

        fireStart()
    }

    override fun onAdProgress(event: AdPlaybackEvent?) {
        // Join is requested on every progress event, not only the first.
        fireJoin()
        // A null event or time leaves the previous adTime unchanged.
        event?.time?.toInt()?.let {
            this.adTime = it
        }
    }

    override fun onAdCompleted(event: AdPlaybackEvent?) {
        fireStop()
    }

    /**
     * Clears only the flag; currentAd and adTime are reset by fireStop.
     */
    override fun onAdBreakCompleted(event: AdBreakPlaybackEvent?) {
        this.isAdPlaying = false
    }

    override fun onAdBreakSkipped(event: AdBreakPlaybackEvent?) {
        fireSkip()
    }

    override fun onAdClicked(event: AdClickEvent?) {
        fireClick()
    }

    override fun onBufferingBegin(event: BufferEvent?) {
        fireBufferBegin()
    }

    override fun onBufferingEnd(event: BufferEvent?) {
        fireBufferEnd()
    }

    /**
     * Only pause, resume and error are reported here; start and stop come from the ad events,
     * while AdobeAdapter reacts to the same status changes for content.
     */
    override fun onStatusChanged(event: MediaPlayerStatusChangeEvent?) {
        event?.status?.let { status ->
            when (status) {
                MediaPlayerStatus.PAUSED -> firePause()
                MediaPlayerStatus.PLAYING -> fireResume()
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

    override fun getDuration(): Double? {
        // Ad duration is divided by 1000, so 30000 gives 30.0 seconds.
        return this.currentAd?.let { it.duration.toDouble() / 1000 } ?: super.getDuration()
    }

    override fun getResource(): String? {
        return this.currentAd?.primaryAsset?.let { it.resource?.url.toString() } ?: super.getResource()
    }

    override fun getPlayhead(): Double? {
        val time = (adTime.toDouble() / 1000)
        val duration = getDuration()
        // Falls back when there is no duration, no progress yet, or the time is not below the
        // duration; with duration 30.0 and adTime 12000 the result is 30.0 - 12.0 = 18.0.
        return if (duration == null || !(duration > time) || time == 0.0) {
            super.getPlayhead()
        } else {
            duration - time
        }
    }

    override fun getPlayerVersion(): String = Version.getVersion()

    override fun getVersion(): String = "6.4.0-" + getPlayerName()

    override fun getPlayerName(): String = "Primetime"

    private fun resetAdState() {
        this.currentAd = null
        this.adTime = 0
    }

    /**
     * The base stop runs first, then per-ad state is cleared so the next ad starts from zero;
     * isAdPlaying is left untouched.
     */
    override fun fireStop(params: MutableMap<String, String>?) {
        super.fireStop(params)
        resetAdState()
    }
}
