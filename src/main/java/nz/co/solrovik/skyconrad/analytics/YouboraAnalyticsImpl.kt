/*
 * Reports playback through one Youbora Plugin per instance, built with account, user and
 * network-state options. start() initialises the plugin and binds it to the Adobe MediaPlayer
 * through an adapter. setMedia() and updateEvent() then edit the plugin's options in place, and
 * stop() fires the stop event. Default option values are read when the instance is built, so the
 * username and offline flag reflect that moment.
 */
package nz.co.solrovik.skyconrad.analytics

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.adobe.mediacore.MediaPlayer
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.adapter.PlayerAdapter
import com.npaw.youbora.lib6.adobe.AdobeAdapter
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import nz.co.solrovik.skyconrad.model.Event
import nz.co.solrovik.skyconrad.utils.isNetworkAvailable
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData
import nz.co.solrovik.vod.playervod.Media

class YouboraAnalyticsImpl(private val context: Context) : PlayerAnalytics {

    companion object

    /**
     * Built during construction; createDefaultOptions reads the context constructor property,
     * which is already set by then.
     */
    private val plugin: Plugin = Plugin(createDefaultOptions(), context)

    override fun enable() {
        plugin.enable()
    }

    override fun disable() {
        plugin.disable()
    }

    override fun start(mediaPlayer: MediaPlayer) {
        YouboraLog.setDebugLevel(YouboraLog.Level.VERBOSE)

        // Init is fired before the adapter is attached, and cached offline events are flushed only
        // after both the adapter and the context are set.
        plugin.fireInit()
        plugin.adapter = AdobeAdapter(mediaPlayer)
        plugin.setApplicationContext(context)

        plugin.fireOfflineEvents() //sends any event that was cached
    }

    override fun stop() {
        plugin.fireStop()
    }

    override fun setMedia(mediaResource: Media) {
        plugin.options = createMediaOptions(mediaResource)
    }

    override fun updateEvent(event: Event) {
        plugin.options.contentCustomDimension5 = event.title
    }

    private fun createDefaultOptions(): Options = Options().apply {
        isAutoDetectBackground = false
        accountCode = "skynzpr"
        isParseHls = false
        isHttpSecure = true
        // inserted the value for the user's unique profile id
        username = SkySharedPrefData.getAuthProfileID(context)
        contentCustomDimension1 = "Sky Go"
        // todo read the actual application version in here "2.10.1_371"
        contentCustomDimension2 = "2.10.1_371"
        isOffline = !isNetworkAvailable(context)
    }

    /**
     * Mutates the plugin's current Options rather than a fresh object, so defaults such as account
     * code and username stay in place and setMedia assigns the same object back.
     */
    private fun createMediaOptions(media: Media): Options = plugin.options.apply {
        contentTitle = buildTitle(media)
        contentResource = media.manifestUrl
        contentIsLive = media.isLive
        contentCustomDimension4 = media.mediaID
        // add contentId metadata
        val contentMetadata = Bundle()
        contentMetadata.putString("contentId", media.mediaID)
        this.contentMetadata = contentMetadata
    }

    /**
     * Live media keep the bare title. Otherwise, title "News" with season "2" and episode 3 gives
     * "News Season 2 Episode 3 ", while an empty or "0" season and episode 0 give "News " with a
     * trailing space.
     */
    private fun buildTitle(media: Media): String {
        var season: String = ""
        var episode: String = ""

        if (media.isLive) {
            return media.title
        } else {
            if (!TextUtils.isEmpty(media.seasonNumber) && media.seasonNumber != "0") {
                season = "Season ${media.seasonNumber} "
            }
            if (media.episodeNumber > 0) {
                episode = "Episode ${media.episodeNumber} "
            }
        }

        return media.title + " " + season + episode
    }
}
