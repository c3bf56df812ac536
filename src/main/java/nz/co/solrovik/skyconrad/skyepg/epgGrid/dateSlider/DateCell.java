/*
 * One day in the date slider. Inflate caches the three labels. onBind fills them from a Calendar,
 * picks a weekend or weekday background, sets the enabled state on the cell and its labels, and
 * installs click and touch listeners. A click runs the Callback.Action passed to the latest
 * onBind, while the touch listener only mirrors finger down and up in the pressed state.
 * DateSliderAdapter rebinds recycled cells, so each bind replaces the action and listeners.
 */
package nz.co.solrovik.skyconrad.skyepg.epgGrid.dateSlider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import java.util.Calendar;
import java.util.Locale;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.Callback;

/**
 * Date cell view.
 */
public class DateCell extends LinearLayout {

    /** Draw day of week.*/
    private TextView dayOfWeekLabel;

    /** Draw calendar day number.*/
    private TextView dayNumberLabel;

    /** Draw month.*/
    private TextView monthLabel;

    /** Action callback to dispatch on click.*/
    private Callback.Action clickAction;

    public DateCell(Context context) {
        super(context);
    }

    public DateCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Public


    public static DateCell Inflate(Context c, ViewGroup parent) {
        DateCell cell = (DateCell) LayoutInflater.from(c).inflate(R.layout.date_cell_layout, parent, false);
        cell.dayOfWeekLabel = cell.findViewById(R.id.DayOfWeekLabel);
        cell.dayNumberLabel = cell.findViewById(R.id.DayNumberLabel);
        cell.monthLabel = cell.findViewById(R.id.MonthLabel);

        return cell;
    }


    /** Update cell view with date and enabled state if shown in grid.*/
    public void onBind(Calendar date, boolean enabled, Callback.Action action) {
        // Set background color based off day of week.
        int dayOfWeek = date.get(Calendar.DAY_OF_WEEK);
        // Calendar.DAY_OF_WEEK values are fixed constants, so Saturday and Sunday are detected the
        // same way in any locale.
        if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
            setBackgroundResource(R.color.date_cell_background_weekend);
        }
        else {
            setBackgroundResource(R.color.date_cell_background);
        }

        // Update date labels.
        dayOfWeekLabel.setText( date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()) );
        // Day and month names use the default locale in short form. DAY_OF_MONTH is shown as a
        // plain number, for example 7 for the seventh.
        dayNumberLabel.setText( String.valueOf(date.get(Calendar.DAY_OF_MONTH)) );
        monthLabel.setText( date.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) );

        // Assign callbacks.
        clickAction = action;

        // Update enabled state.
        setEnabled(enabled);
        // Each label takes the same enabled state as the cell. A disabled View does not perform
        // clicks through its standard touch handling, so a disabled cell's action is not run.
        dayOfWeekLabel.setEnabled(enabled);
        dayNumberLabel.setEnabled(enabled);
        monthLabel.setEnabled(enabled);

        // Hook up click and touch callbacks.
        DateCell cell = this;
        // Setting the listeners again replaces those from an earlier bind rather than adding to
        // them.
        InstrumentationCallbacks.setOnClickListenerCalled(this, (View v) -> cell.onCellClick(v) );
        this.setOnTouchListener( (View v, MotionEvent e) -> cell.onCellTouch(v, e));
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private


    /** Called when date cell is clicked.*/
    private void onCellClick(View v) {
        if (clickAction != null) {
            clickAction.Do();
        }
    }

    /** Called when date cell is touched.*/
    private boolean onCellTouch(View v, MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false at each step leaves the event to the View's own touch handling,
                // which still detects the click. This listener only sets the pressed state.
                this.setPressed(true);
                return false;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                this.setPressed(false);
                return false;
        }

        return false;
    }
}
