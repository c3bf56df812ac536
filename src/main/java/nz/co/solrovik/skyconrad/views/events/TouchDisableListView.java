package nz.co.solrovik.skyconrad.views.events;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that ignores touches while disabled: it neither scrolls nor passes them to its rows.
 * Its touch listener still hears them, which a plain disabled view would not allow.
 */
public class TouchDisableListView extends ListView {

    private OnTouchListener touchListener;

    public TouchDisableListView(Context context) {
        super(context);
    }

    public TouchDisableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchDisableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        touchListener = listener;
        super.setOnTouchListener(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            return super.dispatchTouchEvent(event);
        }
        return touchListener != null && touchListener.onTouch(this, event);
    }
}
