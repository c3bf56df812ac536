/*
 * Scroll view that forwards scroll-position changes and raw touch events to an optional delegate,
 * and only scrolls by touch while a delegate is set.
 */
package nz.co.solrovik.skyconrad.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ScrollViewWithScrollDelegate extends ScrollView {
    public interface ScrollDelegate {
        void onScrollChanged(ScrollViewWithScrollDelegate v, int l, int t, int oldl, int oldt);
        void scrollViewTouched(MotionEvent event);
    }

    public ScrollDelegate delegate;

    public ScrollViewWithScrollDelegate(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ScrollViewWithScrollDelegate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewWithScrollDelegate(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (delegate != null) {
            delegate.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    /**
     * Each touch is reported to the delegate before the scroll view handles it. With no delegate
     * the event is returned unhandled, so touch scrolling does nothing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (delegate != null) {
            delegate.scrollViewTouched(ev);
        } else {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Without a delegate the view never takes touches over from its children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (delegate != null) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }
}
