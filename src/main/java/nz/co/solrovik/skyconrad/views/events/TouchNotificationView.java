/*
 * A RelativeLayout that tells an optional callback about each touch event reaching its intercept
 * or touch handler without consuming it.
 */
package nz.co.solrovik.skyconrad.views.events;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class TouchNotificationView extends RelativeLayout {

    private TouchNotificationCallback callback;

    public TouchNotificationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TouchNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchNotificationView(Context context) {
        super(context);
    }

    public void setCallback(TouchNotificationCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With a callback, returning false leaves the event flowing to children; without one,
        // stock RelativeLayout behaviour applies.
        if(callback != null) {
            callback.touched();
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(callback != null) {
            callback.touched();
            // Returning false declines the gesture, so this view gets no further events of it.
            return false;
        }
        return super.onTouchEvent(event);
    }

    public interface TouchNotificationCallback {
        void touched();
    }
}
