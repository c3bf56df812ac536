/*
 * Declares callbacks for seeking to a progress value, rewinding, forwarding, playing, pausing and
 * closing.
 */
package nz.co.solrovik.vod.player

interface PlayerControllerListener {
    fun seekToPlayer(progress: Int)
    fun rewind()
    fun forward()
    fun play()
    fun pause()
    fun close()
}
