/*
 * Player controller listener that can also be asked to move on to the next episode.
 */
package nz.co.solrovik.vod.ui.player

import nz.co.solrovik.vod.player.PlayerControllerListener

interface VodControllerListener: PlayerControllerListener {
    fun go2NextEpisode()
}
