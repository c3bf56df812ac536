/*
 * Callback pair that TappedView invokes for a confirmed single tap and for a double tap.
 */
package nz.co.solrovik.vod.ui.player

interface OnTapListener {
    fun onSingleTapped()
    fun onDoubleTapped()
}
