package nz.co.solrovik.vod.ui.player

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks

import nz.co.solrovik.skyconrad.R
import nz.co.solrovik.skyconrad.views.TintSelectorImageView

/**
 * The live player's controls: play/pause, rewind, forward, close, a LIVE button and a seek bar over
 * the time-shift window, whose right end (max) is live. The listener gets seek positions as
 * seconds behind live, the form LivePlayerFragment.seekToPlayer works in.
 */
class LivePlayerControllerView : BasePlayerControllerView {

  constructor(context: Context) : super(context) {
    setUpControls()
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    setUpControls()
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    setUpControls()
  }

  override var seekBar: SeekBar?
    get() = super.seekBar
    set(value) {
      super.seekBar = value
      // A drag ends at a position counted from the window start; the player wants the distance
      // from live.
      value?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onStopTrackingTouch(seekBar: SeekBar) {
          playerControllerListener?.seekToPlayer(seekBar.max - seekBar.progress)
        }

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

        override fun onStartTrackingTouch(seekBar: SeekBar) {}
      })
    }

  private fun setUpControls() {
    inflateById(R.layout.live_player_controls)
    playButton = findViewById<ImageView>(R.id.live_play_button)
    pauseButton = findViewById<ImageView>(R.id.live_pause_button)
    progressBar = findViewById(R.id.live_progress)
    closeButton = findViewById<ImageView>(R.id.live_close_button)
    rewindButton = findViewById<TintSelectorImageView>(R.id.live_rewind_button)
    forwardButton = findViewById<TintSelectorImageView>(R.id.live_forward_button)
    seekBar = findViewById<SeekBar>(R.id.live_seek_bar)
    InstrumentationCallbacks.setOnClickListenerCalled(findViewById<View>(R.id.live_go_live_button), View.OnClickListener {
      (playerControllerListener as? LiveControllerListener)?.go2Live()
    })
    tintView()
  }

  /**
   * Moves the seek bar to a position of the window (max is live) without telling the listener.
   */
  fun seekToPosition(progress: Int) {
    setSeekBarProgress(progress)
  }

  /**
   * A new channel starts at live.
   */
  override fun reset() {
    super.reset()
    seekToPosition(seekBar?.max ?: 0)
  }
}
