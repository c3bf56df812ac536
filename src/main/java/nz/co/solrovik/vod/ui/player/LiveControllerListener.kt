package nz.co.solrovik.vod.ui.player

import nz.co.solrovik.vod.player.PlayerControllerListener

/**
 * Player controller callbacks of the live player, plus a request to jump back to live.
 */
interface LiveControllerListener : PlayerControllerListener {
    fun go2Live()
}
