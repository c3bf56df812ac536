/*
 * Implements an overlay of video player controls that sends button clicks and seek-bar releases to
 * a PlayerControllerListener and shows or hides controls to match the player's state. Assigning a
 * button property installs its click handler at once, and each handler reads
 * playerControllerListener only when clicked, so the listener may be set before or after the
 * views. updateStatus stores the status first and then derives visibility and enabled flags from
 * it. Auto-hiding uses a ControllerHideHandler that is created on the first visibility change,
 * rearmed when the view becomes visible or is touched, and dropped on detach.
 */
package nz.co.solrovik.vod.ui.player

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks

import java.lang.ref.WeakReference

import nz.co.solrovik.androidutils.utils.inflateChild
import nz.co.solrovik.skyconrad.R
import nz.co.solrovik.skyconrad.views.TintSelectorImageView
import nz.co.solrovik.skyconrad.views.TintedImageView
import nz.co.solrovik.vod.player.PlayerControllerListener

import timber.log.Timber

import unnamed.ControllerHideHandler

open class BasePlayerControllerView : FrameLayout, OnTapListener {

  companion object {
    const val FORWARD_SECS = 30
    const val REWIND_SECS = 15
    /**
     * Delay in milliseconds passed to sendEmptyMessageDelayed, so 6000L keeps the controls up for
     * six seconds after the last restart.
     */
    const val VISIBILITY_TIME: Long = 6000L
  }

  /**
   * Null until the first onVisibilityChanged and again after detach; while it is null, touches and
   * restarts post nothing.
   */
  private var hideHandler: ControllerHideHandler? = null

  /**
   * Read only by enableRewindAndForwardBtn, so changing this flag changes nothing on screen until
   * that method or updateStatus runs.
   */
  var isRewindEnabled: Boolean = true

  var isForwardEnabled: Boolean = true

  /**
   * Must hold the current status before enableRewindAndForwardBtn runs, since that method branches
   * on this field rather than on an argument.
   */
  var playerStatus: PlayerStatus = PlayerStatus.BUFFERING

  var playButton: ImageView? = null
    set(value) {
      field = value
      field?.let {
        InstrumentationCallbacks.setOnClickListenerCalled(it, View.OnClickListener {
          playerControllerListener?.play()
        })
      }
    }

  var pauseButton: ImageView? = null
    set(value) {
      field = value
      field?.let {
        InstrumentationCallbacks.setOnClickListenerCalled(it, View.OnClickListener {
          playerControllerListener?.pause()
        })
      }
    }

  var progressBar: View? = null

  open var seekBar: SeekBar? = null
    set(value) {
      field = value
      // Seeks only when the finger is lifted and passes the raw progress value, so a drag sends
      // one seek rather than one per step.
      seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onStopTrackingTouch(seekBar: SeekBar) {
          playerControllerListener?.seekToPlayer(seekBar.progress)
        }

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

        override fun onStartTrackingTouch(seekBar: SeekBar) {}
      })
    }

  var closeButton: ImageView? = null
    set(value) {
      field = value
      field?.let {
        InstrumentationCallbacks.setOnClickListenerCalled(it, View.OnClickListener {
          playerControllerListener?.close()
        })
      }
    }

  var durationTextView: TextView? = null

  var timeTextView: TextView? = null

  var forwardButton: TintSelectorImageView? = null
    set(value) {
      field = value
      field?.let {
        InstrumentationCallbacks.setOnClickListenerCalled(it, View.OnClickListener {
          playerControllerListener?.forward()
        })
      }
    }

  var rewindButton: TintSelectorImageView? = null
    set(value) {
      field = value
      field?.let {
        InstrumentationCallbacks.setOnClickListenerCalled(it, View.OnClickListener {
          playerControllerListener?.rewind()
        })
      }
    }

  var infoBoard: View? = null

  /**
   * Registers this view as the tap receiver, so a single tap on this area hides the controls
   * through onSingleTapped.
   */
  var leftTappedView: TappedView? = null
    set(value) {
      field = value
      value?.onTapListener = this
    }

  var rightTappedView: TappedView? = null
    set(value) {
      field = value
      value?.onTapListener = this
    }

  var playerControllerListener: PlayerControllerListener? = null

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

  /**
   * Styles the seek bar as a grey track under a white fill clipped horizontally from the start
   * edge, and tints the thumb and close button with the shared tint colour. It turns the playback
   * buttons white, and any view still null is skipped, so call it after the views are assigned.
   */
  fun tintView() {
    seekBar?.let {
      val progress = GradientDrawable()
      progress.setColor(Color.WHITE)
      val clip = ClipDrawable(progress, Gravity.START, ClipDrawable.HORIZONTAL)
      val background = GradientDrawable()
      background.setColor(Color.rgb(136, 136, 136))
      val layers = LayerDrawable(arrayOf<Drawable>(background, clip))
      GradientDrawable().setColor(Color.rgb(136, 136, 136))
      it.progressDrawable = layers
      it.thumb = ContextCompat.getDrawable(it.context, R.drawable.ic_seek_bar_thumb)
      it.thumb.setColorFilter(TintedImageView.getCurrentTintColor(), PorterDuff.Mode.SRC_ATOP)
    }
    closeButton?.setColorFilter(TintedImageView.getCurrentTintColor(), PorterDuff.Mode.SRC_ATOP)
    playButton?.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP)
    pauseButton?.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP)
    rewindButton?.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP)
    forwardButton?.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP)
    rewindButton?.setSelectorResId(R.color.player_controller_btn_selector)
    forwardButton?.setSelectorResId(R.color.player_controller_btn_selector)
  }

  fun inflateById(layoutId: Int) {
    addView(inflateChild(layoutId))
  }

  /**
   * Example: PAUSE shows the play button, hides pause and the spinner, enables seeking, and sets
   * rewind and forward to their flags; BUFFERING hides both play and pause and disables seeking.
   */
  fun updateStatus(playerStatus: PlayerStatus) {
    Timber.d("PlayerStatus: $playerStatus")
    this.playerStatus = playerStatus
    // Runs after the field is stored because it reads playerStatus itself.
    enableRewindAndForwardBtn()
    when (playerStatus) {
      PlayerStatus.BUFFERING -> {
        playButton?.visibility = View.GONE
        pauseButton?.visibility = View.GONE
        progressBar?.visibility = View.VISIBLE
        seekBar?.isEnabled = false
      }
      PlayerStatus.PLAY -> {
        playButton?.visibility = View.GONE
        pauseButton?.visibility = View.VISIBLE
        progressBar?.visibility = View.GONE
        seekBar?.isEnabled = true
      }
      PlayerStatus.PAUSE -> {
        playButton?.visibility = View.VISIBLE
        pauseButton?.visibility = View.GONE
        progressBar?.visibility = View.GONE
        seekBar?.isEnabled = true
      }
    }
  }

  fun enableRewindAndForwardBtn() {
    // While buffering, both buttons are disabled whatever the flags say, so a flag of true takes
    // effect only once the status is PLAY or PAUSE.
    if (playerStatus == PlayerStatus.BUFFERING) {
      rewindButton?.isEnabled = false
      forwardButton?.isEnabled = false
    } else {
      rewindButton?.isEnabled = isRewindEnabled
      forwardButton?.isEnabled = isForwardEnabled
    }
  }

  fun setSeekBarProgress(progress: Int) {
    seekBar?.progress = progress
  }

  /**
   * Returns 0 when no seek bar is assigned.
   */
  fun getSeekBarProgress(): Int = seekBar?.progress ?: 0

  override fun onTouchEvent(event: MotionEvent?): Boolean {
    Timber.d("onTouchEvent = $event")
    return super.onTouchEvent(event)
  }

  override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
    Timber.d("onInterceptTouchEvent = $ev")
    // Any touch-down or move postpones the auto-hide
    when (ev?.action) {
      // Only down and move events rearm the timer, and the super result is returned unchanged, so
      // children still receive every touch.
      MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
        hideHandler?.removeMessages(0)
        hideHandler?.sendEmptyMessageDelayed(0, VISIBILITY_TIME)
      }
    }
    return super.onInterceptTouchEvent(ev)
  }

  override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
    Timber.d("dispatchTouchEvent = $ev")
    return super.dispatchTouchEvent(ev)
  }

  override fun onAttachedToWindow() {
    Timber.d("onAttachedToWindow")
    super.onAttachedToWindow()
  }

  override fun onVisibilityChanged(changedView: View, visibility: Int) {
    super.onVisibilityChanged(changedView, visibility)
    Timber.d("onVisibilityChanged $visibility")
    // Created here rather than in a constructor so that it exists again after a detach; the weak
    // reference keeps the handler from holding this view alive.
    if (hideHandler == null) {
      hideHandler = ControllerHideHandler(WeakReference(this))
    }
    // This callback also fires when an ancestor's visibility changes, so the timer restarts
    // whenever the visibility reported here is VISIBLE.
    if (visibility == View.VISIBLE) {
      restartHideTimer()
    }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Pending delayed messages are removed before the handler is dropped, so none is delivered
    // after detach.
    hideHandler?.removeMessages(0)
    hideHandler = null
  }

  // Restarts the countdown after which the controller hides itself
  private fun restartHideTimer() {
    hideHandler?.removeMessages(0)
    hideHandler?.sendEmptyMessageDelayed(0, VISIBILITY_TIME)
  }

  override fun onSingleTapped() {
    hideController()
  }

  /**
   * Going GONE does not cancel a pending hide message, because only a change to VISIBLE touches
   * the timer.
   */
  fun hideController() {
    visibility = View.GONE
  }

  /**
   * If the view is already VISIBLE, no change is dispatched and the hide timer is not restarted.
   */
  fun showController() {
    visibility = View.VISIBLE
  }

  /**
   * Resets the state fields only; buttons and seek bar keep their current look until updateStatus
   * or enableRewindAndForwardBtn runs.
   */
  open fun reset() {
    isForwardEnabled = true
    isRewindEnabled = true
    playerStatus = PlayerStatus.BUFFERING
  }

  /**
   * Double taps do nothing here, and subclasses may override this.
   */
  override fun onDoubleTapped() {}

  enum class PlayerStatus {
    BUFFERING,
    PLAY,
    PAUSE
  }
}
