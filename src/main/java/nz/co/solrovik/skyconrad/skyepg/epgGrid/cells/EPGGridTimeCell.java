/*
 * Header cell of the grid showing a time. Inflate caches the text and frame views, onBind writes
 * the time in short 12-hour form, and Resize sizes the frame to the cell.
 */
package nz.co.solrovik.skyconrad.skyepg.epgGrid.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.models.EPGTimeData;
import nz.co.solrovik.skyconrad.utils.UICommons;

/**
 * EPG cell displaying time at top of grid.
 */
public class EPGGridTimeCell extends LinearLayout {

    /** Handle to selected time.*/
    private TextView timeText;

    /** Handle to frame layout.*/
    private FrameLayout frame;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors


    public EPGGridTimeCell(Context context) {
        super(context);
    }

    public EPGGridTimeCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EPGGridTimeCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Public


    public static EPGGridTimeCell Inflate(Context context, ViewGroup container) {
        // The root of time_cell_layout must be an EPGGridTimeCell for the cast. The view is not
        // attached to container.
        EPGGridTimeCell cell = (EPGGridTimeCell) LayoutInflater.from(context).inflate(R.layout.time_cell_layout, container, false);
        cell.timeText = cell.findViewById(R.id.textView);
        cell.frame = cell.findViewById(R.id.frame);

        return cell;
    }


    /** Update view to display data for time.*/
    public void onBind(EPGTimeData time) {

        // time must be non-null. The text comes from EPGTimeData.shortFormattedTime12Hours.
        timeText.setText(time.shortFormattedTime12Hours());
    }


    /** Update to fit cell area.*/
    public void Resize(int width, int height) {
        // The frame is 1dp smaller than the cell on both axes, so a 100 by 40dp cell gets a 99 by
        // 39dp frame.
        LayoutParams params = new LayoutParams(width - UICommons.dpToPx(1), height - UICommons.dpToPx(1));
        frame.setLayoutParams(params);
    }

}
