/*
 * Turns touches on a plain view into single-tap and double-tap callbacks on onTapListener. Every
 * touch event reaches a GestureDetectorCompat through the view's touch listener. The gesture
 * listener only logs, and the double-tap listener set in each constructor forwards to
 * onTapListener. A single tap is reported only after the detector confirms that no second tap
 * followed, so a double tap does not also produce a single tap.
 */
package nz.co.solrovik.vod.ui.player

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.view.GestureDetectorCompat
import timber.log.Timber

class TappedView : View {
    /**
     * Read at the moment of each tap, so it can be set or replaced at any time; while it is null,
     * taps are dropped silently.
     */
    var onTapListener: OnTapListener? = null
    /**
     * Initialized before any constructor body runs, so the constructors can attach their
     * double-tap listener to it.
     */
    private val gestureDetector = GestureDetectorCompat(context, object : GestureDetector.OnGestureListener {
        override fun onLongPress(e: MotionEvent?) {
        }

        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            Timber.d("onSingleTapUp")
            return false
        }

        // Returning true makes the touch listener report the down event as consumed, which keeps
        // the rest of the gesture coming to this view; with false, the detector would never see a
        // second tap.
        override fun onDown(e: MotionEvent?): Boolean {
            Timber.d("onDown")
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            Timber.d("onFling")
            return false
        }

        override fun onShowPress(e: MotionEvent?) {
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            Timber.d("onScroll")
            return false
        }
    })

    constructor(context: Context) : super(context) {
        gestureDetector.setOnDoubleTapListener(object: GestureDetector.OnDoubleTapListener {
            override fun onDoubleTap(e: MotionEvent?): Boolean {
                Timber.d("onDoubleTap")
                return true
            }

            override fun onDoubleTapEvent(e: MotionEvent?): Boolean {
                Timber.d("onDoubleTapEvent")
                // The detector calls this for each event of the second tap (down, any moves, up),
                // so onDoubleTapped fires on its up alone.
                if (e?.actionMasked == MotionEvent.ACTION_UP) onTapListener?.onDoubleTapped()
                return true
            }

            // Called only after the double-tap timeout passes with no second down, so it arrives
            // later than onSingleTapUp.
            override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
                Timber.d("onSingleTapConfirmed")
                onTapListener?.onSingleTapped()
                return true
            }

        })
        // Every event goes to the detector, and its return value decides whether this view
        // consumes the event.
        setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
        }
    }

    /**
     * Constructor used when the view is inflated from XML; it installs the same double-tap
     * handling as the first constructor.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        gestureDetector.setOnDoubleTapListener(object: GestureDetector.OnDoubleTapListener {
            override fun onDoubleTap(e: MotionEvent?): Boolean {
                Timber.d("onDoubleTap")
                return true
            }

            override fun onDoubleTapEvent(e: MotionEvent?): Boolean {
                Timber.d("onDoubleTapEvent")
                if (e?.actionMasked == MotionEvent.ACTION_UP) onTapListener?.onDoubleTapped()
                return true
            }

            override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
                Timber.d("onSingleTapConfirmed")
                onTapListener?.onSingleTapped()
                return true
            }

        })
        setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }
    }

    /**
     * Same double-tap handling as the other constructors, for callers that pass a default style
     * attribute.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        gestureDetector.setOnDoubleTapListener(object: GestureDetector.OnDoubleTapListener {
            override fun onDoubleTap(e: MotionEvent?): Boolean {
                Timber.d("onDoubleTap")
                return true
            }

            override fun onDoubleTapEvent(e: MotionEvent?): Boolean {
                Timber.d("onDoubleTapEvent")
                if (e?.actionMasked == MotionEvent.ACTION_UP) onTapListener?.onDoubleTapped()
                return true
            }

            override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
                Timber.d("onSingleTapConfirmed")
                onTapListener?.onSingleTapped()
                return true
            }

        })
        setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }
    }
}
