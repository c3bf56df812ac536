/*
 * Image button that feeds each touch event to a GestureDetectorCompat while still passing it to
 * the normal ImageButton handling, so standard click and long-click listeners keep working
 * alongside gesture callbacks. The button itself is both the gesture listener and the double-tap
 * listener. All the callbacks only log, except a confirmed single tap, which forwards to the
 * EPGGridChannelCell set with setParent. EPGGridChannelCell.Inflate assigns that parent link after
 * inflation, so taps that arrive before then are only logged.
 */
package nz.co.solrovik.skyconrad.skyepg.epgGrid.cells;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageButton;

import androidx.core.view.GestureDetectorCompat;

/**
 * Custom channel image button for EPG channels. Enables gesture handling.
 */
public class ChannelImageButton extends ImageButton
        implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener
{
    /** Gesture detector.*/
    private GestureDetectorCompat gestureDetector;

    /** Parent cell.*/
    private EPGGridChannelCell parentCell;


    public ChannelImageButton(Context context) {
        super(context);
        setGestureDetector(context);
    }

    public ChannelImageButton(Context context, AttributeSet attrs){
        super(context, attrs);
        setGestureDetector(context);
    }

    public ChannelImageButton(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        setGestureDetector(context);
    }

    public void setParent(EPGGridChannelCell parent) {
        parentCell = parent;
    }


    /**
     * Registering this as the double-tap listener makes the detector wait out the double-tap
     * timeout and report onSingleTapConfirmed, not just onSingleTapUp.
     */
    private void setGestureDetector(Context context) {
        gestureDetector = new GestureDetectorCompat(context,this);
        gestureDetector.setOnDoubleTapListener(this);
    }

    @TargetApi(21)
    public ChannelImageButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // The detector's return value is ignored, and the superclass result decides whether the
        // event is consumed. This keeps pressed state, click and the long-click listener added by
        // EPGGridChannelCell working.
        this.gestureDetector.onTouchEvent(event);
        // Be sure to call the superclass implementation
        return super.onTouchEvent(event);
    }


    @Override
    public boolean onDown(MotionEvent e) {
        Log.d("Gestures", "onDown: " + e.toString());
        // Returning true from onDown tells the detector that the gesture is of interest, so later
        // events in the same sequence still reach the tap callbacks.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Log.d("Gestures", "onFling: " + e1.toString() + e2.toString());
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Log.d("Gestures", "onLongPress: " + e.toString());
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        Log.d("Gestures", "onScroll: " + e1.toString()+e2.toString());

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        Log.d("Gestures", "onShowPress: " + e.toString());

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.d("Gestures", "onSingleTapUp: " + e.toString());

        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        Log.d("Gestures", "onDoubleTap: " + e.toString());

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        Log.d("Gestures", "onDoubleTapEvent: " + e.toString());

        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        Log.d("Gestures", "onSingleTapConfirmed: " + e.toString());
        // This fires only once the detector has ruled out a double tap. Without a parent, the tap
        // is just logged.
        if (parentCell != null) { parentCell.selectChannel(); }
        return true;
    }
}
