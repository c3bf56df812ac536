/*
 * Programme cell of the grid. Inflate builds it from a layout and caches the title text and root
 * frame, onBind stores an Event and shows its title, and Resize sizes the frame and title to a
 * given pixel size. A click on the cell hands the currently bound Event to whichever callback was
 * last set with setOnClickCallback.
 */
package nz.co.solrovik.skyconrad.skyepg.epgGrid.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.Callback;
import nz.co.solrovik.skyconrad.utils.UICommons;

/**
 * EPG cell for event blocks.
 */
public class EPGGridCell extends LinearLayout {

    /** Handle to selected event.*/
    private Event event;

    /** Handle to main title view.*/
    private TextView titleView;

    /** Handle to frame root layout.*/
    private FrameLayout frameRoot;

    /** Callback handler for clicks.*/
    private Callback.In<Event> clickCallback;

    public EPGGridCell(Context context) {
        super(context);
    }

    public EPGGridCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EPGGridCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Public


    public static EPGGridCell Inflate(Context context, ViewGroup container) {
        // The cast requires the root element of cell_layout to be an EPGGridCell. The inflated
        // view is not attached to container, so the caller must add it.
        EPGGridCell cell = (EPGGridCell) LayoutInflater.from(context).inflate(R.layout.cell_layout, container, false);
        cell.titleView = cell.findViewById(R.id.mainTextView);
        cell.frameRoot = cell.findViewById(R.id.rootFrame);

        // Hook up callbacks
        InstrumentationCallbacks.setOnClickListenerCalled(cell, (View v) -> dispatchClick(cell, v));

        return cell;
    }


    /** Update title text etc with event data.*/
    public void onBind(Event event) {
        this.event = event;
        // event must be non-null. The Event is kept so that later clicks report the most recently
        // bound data.
        titleView.setText(event.title);
    }

    /** Resize.*/
    public void Resize(int width, int height) {
        LayoutParams rootParams = new LayoutParams(width - UICommons.dpToPx(0), height - UICommons.dpToPx(0));
        rootParams.setMargins(0, 0, UICommons.dpToPx(0), UICommons.dpToPx(0));
        frameRoot.setLayoutParams(rootParams);

        // The title is 1dp narrower and 1dp shorter than the cell, and it is shifted 10dp from the
        // left inside the root frame.
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(width - UICommons.dpToPx(1), height - UICommons.dpToPx(1));
        titleParams.setMargins(UICommons.dpToPx(10), 0,0,0);
        titleView.setLayoutParams(titleParams);
    }

    /** Get data for this cell.*/
    private Event getData() { return event; }

    /** Set callback for when click occurs.*/
    public void setOnClickCallback(Callback.In<Event> clickCallback) {
        this.clickCallback = clickCallback;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private

    private static void dispatchClick(EPGGridCell cell, View view) {
        // The lambda registered in Inflate reads clickCallback and the bound event at click time,
        // so the callback may be set or replaced after inflation. With no callback, clicks do
        // nothing. Before onBind, the callback receives null.
        if (cell.clickCallback != null) {
            cell.clickCallback.Do(cell.getData());
        }
    }
}
