/*
 * A home event cell reused for the EPG that, whenever it is bound to a new event, simulates a tap
 * on the inherited info button, so that button's click handler runs on every rebind without user
 * input.
 */
package nz.co.solrovik.skyconrad.skyepg.views;

import android.content.Context;
import android.util.AttributeSet;

import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.views.home.HomeEventCellView;

public class EpgEventCellView extends HomeEventCellView {

    public EpgEventCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EpgEventCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EpgEventCellView(Context context) {
        super(context);
    }

    @Override
    public void swapOutData(Event item) {
        super.swapOutData(item);
        infoButton.performClick();
    }
}
