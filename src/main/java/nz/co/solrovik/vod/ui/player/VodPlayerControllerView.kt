/*
 * Inflates the VOD controller layout and hands its views to the inherited controller properties,
 * then keeps the seek bar and time labels in step with the player. setDuration sets the bar's
 * range, setTime follows the playhead, and seekToPosition moves to a chosen second. Millisecond
 * inputs are cut to whole seconds for the bar, while the labels are formatted from the millisecond
 * value.
 */
package nz.co.solrovik.vod.ui.player

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks

import java.util.Locale

import nz.co.solrovik.skyconrad.R
import nz.co.solrovik.skyconrad.views.TintSelectorImageView

/**
 * The VOD player's overlay: the base's controls plus a next-episode button and the info board.
 * The seek bar counts seconds: its max is the duration and its progress the playhead, both in
 * whole seconds.
 */
class VodPlayerControllerView : BasePlayerControllerView {

    private lateinit var nextEpisodeButton: View

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * Apart from nextEpisodeButton, every name assigned here is an inherited property. tintView
     * runs last, after all the controls have been assigned.
     */
    private fun init() {
        inflateById(R.layout.vod_player_controller)
        leftTappedView = findViewById<TappedView>(R.id.vod_controller_left_tap)
        rightTappedView = findViewById<TappedView>(R.id.vod_controller_right_tap)
        infoBoard = findViewById<VodInfoBoardView>(R.id.vod_controller_info_board)
        closeButton = findViewById<ImageView>(R.id.vod_controller_close)
        playButton = findViewById<ImageView>(R.id.vod_controller_play)
        pauseButton = findViewById<ImageView>(R.id.vod_controller_pause)
        progressBar = findViewById<ProgressBar>(R.id.vod_controller_progress)
        rewindButton = findViewById<TintSelectorImageView>(R.id.vod_controller_rewind)
        forwardButton = findViewById<TintSelectorImageView>(R.id.vod_controller_forward)
        timeTextView = findViewById<TextView>(R.id.vod_controller_time)
        durationTextView = findViewById<TextView>(R.id.vod_controller_duration)
        seekBar = findViewById<SeekBar>(R.id.vod_controller_seek_bar)
        nextEpisodeButton = findViewById(R.id.vod_controller_next_episode)
        // Because of as?, a listener that is not a VodControllerListener makes the tap do nothing.
        InstrumentationCallbacks.setOnClickListenerCalled(nextEpisodeButton, View.OnClickListener {
            (playerControllerListener as? VodControllerListener)?.go2NextEpisode()
        })
        tintView()
    }

    fun setIsNextEpAvailable(available: Boolean) {
        // GONE rather than INVISIBLE, so the button takes up no room when there is no next
        // episode.
        nextEpisodeButton.visibility = if (available) View.VISIBLE else View.GONE
    }

    /**
     * The cast relies on init having assigned a VodInfoBoardView to infoBoard; it throws if
     * infoBoard holds another type.
     */
    fun setVodInfoBoardModel(vodInfoBoardModel: VodInfoBoardModel) {
        (infoBoard as VodInfoBoardView).setVodInfoBoardModel(vodInfoBoardModel)
    }

    fun setDuration(durationMillis: Long) {
        // Integer division truncates: 95500 ms gives a max of 95 seconds.
        seekBar?.max = (durationMillis / 1000).toInt()
        durationTextView?.text = formatTime(durationMillis)
    }

    /**
     * The playhead moves the bar only while the user is not dragging it.
     */
    fun setTime(timeMillis: Long) {
        if (seekBar?.isPressed != true) {
            seekBar?.progress = (timeMillis / 1000).toInt()
        }
        // The time label updates even while the bar is held.
        timeTextView?.text = formatTime(timeMillis)
    }

    /**
     * Takes seconds, unlike setTime, and moves the bar even while it is pressed. Multiplying by
     * 1000L makes the product a Long, so a large seconds value does not overflow Int.
     */
    fun seekToPosition(seconds: Int) {
        seekBar?.progress = seconds
        timeTextView?.text = formatTime(seconds * 1000L)
    }

    /**
     * 65000 ms gives "01:05", 3725000 ms gives "1:02:05".
     */
    private fun formatTime(millis: Long): String {
        // Each part truncates: 3725999 ms gives 3725 s, so 1 h, 2 min, 5 s. Locale.US keeps the
        // digits ASCII whatever the device locale.
        val totalSeconds = millis / 1000
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }
}
