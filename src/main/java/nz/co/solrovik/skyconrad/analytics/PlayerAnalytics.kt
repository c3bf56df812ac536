/*
 * Declares the playback analytics lifecycle: enable or disable reporting, attach a player,
 * describe its media, then stop.
 */
package nz.co.solrovik.skyconrad.analytics

import com.adobe.mediacore.MediaPlayer
import nz.co.solrovik.skyconrad.model.Event
import nz.co.solrovik.vod.playervod.Media

interface PlayerAnalytics {

    fun enable()
    fun disable()
    fun start(mediaPlayer: MediaPlayer)
    fun stop()
    fun setMedia(mediaResource: Media)
    fun updateEvent(event: Event)
}
