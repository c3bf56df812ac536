package nz.co.solrovik.skyconrad.skyepg.epgGrid.dateSlider;

import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.Callback;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Date Adapter. Manages view population and data.
 */
public class DateSliderAdapter extends RecyclerView.Adapter<DateSliderAdapter.ViewHolder> {

    /** Number of blank cells to add before and after data set. This to facilitate correct cell centring at each end.*/
    static int paddingCount;

    /** Item count.*/
    private int itemCount = 0;

    /** Base calendar.*/
    private Calendar calendar;

    /** Selected date item, including padding.*/
    private int selectedPosition = 0;

    // Handle to parent recycler view.
    private RecyclerView recyclerView;

    /** Scroller control.*/
    private LinearSmoothScroller smoothScroller;

    /** Callback for date selected.*/
    private Callback.In<Integer> dateChangedCallback;

    /**
     * The RecyclerView must already have a DateSliderLayoutManager, since setData and the scroller
     * cast to it.
     */
    public DateSliderAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;

        // Create centered smooth Scroller.
        int cellWidth = (int)recyclerView.getContext().getResources().getDimension(R.dimen.date_cell_width);

        // Calculate number of cells to pad.
        DisplayMetrics metrics = recyclerView.getContext().getResources().getDisplayMetrics();
        // The longer screen side is used, so the padding still covers half the width after
        // rotation.
        int screenDimension = metrics.widthPixels > metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
        // This is enough blank cells to fill half the screen plus one. For example, a 1920 px long
        // side and 120 px cells give 960 / 120 + 1 = 9 cells at each end.
        paddingCount = (int) (Math.ceil(screenDimension / 2)  / cellWidth) + 1;

        smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // The scroller gets only a direction from the layout manager. Distance comes from
                // calculateDtToFit.
                return ((DateSliderLayoutManager)DateSliderAdapter.this.recyclerView.getLayoutManager()).computeScrollVectorForPosition(targetPosition);
            }

            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // This centres the target in the box rather than snapping to an edge. For example,
                // box 0 to 1080 and view 100 to 220 give 540 - 160 = 380 px.
                return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
            }

            @Override
            public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return super.calculateSpeedPerPixel(displayMetrics) * 1.0f;
            }

            @Override
            protected int calculateTimeForScrolling(int dx) {
                return 60;
            }
        };
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Public


    /** Set the data set for this adapter.*/
    public void setData(long min, long max) {
        // Determine number of days difference between today and max, using joda time.
        Calendar minDate = Calendar.getInstance();
        // min and max are in seconds.
        minDate.setTimeInMillis((long)min * 1000L);
        calendar = Calendar.getInstance();

        Calendar maxDate = Calendar.getInstance();
        maxDate.setTimeInMillis((long)max * 1000L);

        // The range counts from the start of today, not from min, and calendar keeps the current
        // time. Position paddingCount is therefore today.
        DateTime start = new DateTime(calendar).withTimeAtStartOfDay();
        DateTime end = new DateTime(maxDate).withTimeAtStartOfDay();
        // A max later today gives 0 days. For example, max 6 days ahead gives 6, and with padding
        // 9 gives 24 items.
        int totalDays = Days.daysBetween(start.toLocalDate(), end.toLocalDate()).getDays();

        // Reset selected date.
        itemCount = totalDays + paddingCount * 2;
        // Binding resets the selection to the first real date.
        selectedPosition = paddingCount;

        // Configure layout manager with selected date position.
        DateSliderLayoutManager layout = (DateSliderLayoutManager)recyclerView.getLayoutManager();
        layout.setSelectedDate(selectedPosition);
    }


    /** Create viewholder.*/
    @Override
    public DateSliderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DateCell cell = DateCell.Inflate(parent.getContext(), parent);

        return new ViewHolder(cell);
    }

    /** Update viewholder.*/
    @Override
    public void onBindViewHolder(DateSliderAdapter.ViewHolder holder, int position) {
        // NOTE: Set position enabled based on whether it is in the top level dates range.
        // These become disabled and dimmed if before or after current dates range.
        boolean enabled = position >= paddingCount && position < itemCount - paddingCount;

        // Update activated state.
        holder.getDateCell().setActivated(position == selectedPosition);

        holder.getDateCell().onBind(getDateForPosition(position), enabled, () -> onDateSelected(position));
    }


    /** Called when date cell is clicked.*/
    private void onDateSelected(int position) {
        // Update selected date position (taking off padding).
        setSelectedDate(position - paddingCount);

        // Update parent.
        notifyDateChangedCallback();

        // Scroll to selected position.
        scrollToSelected(true);
    }


    @Override
    public int getItemCount() {
        return itemCount;
    }

    /** Get date for position.*/
    private Calendar getDateForPosition(int position) {
        Calendar result = (Calendar) calendar.clone();
        // Position paddingCount maps to today. Earlier padding positions give past dates.
        result.add(Calendar.DAY_OF_MONTH, position - paddingCount);

        return result;
    }


    /** Set the selected date index in adapter.*/
    public void setSelectedDate(int selected) {
        int newVal = selected + paddingCount;
        if (selectedPosition != newVal) {
            Log.v("SET SELECTED DATE ",String.valueOf(newVal));
            selectedPosition = newVal;

            // Update layout manager.
            DateSliderLayoutManager layout = (DateSliderLayoutManager)recyclerView.getLayoutManager();
            layout.setSelectedDate(selectedPosition);

            // Every cell is rebound so the activated state moves to the new selection.
            notifyDataSetChanged();
        }
    }

    /** Scroll to selected date.*/
    private void scrollToSelected(boolean animate) {
        if (animate) {
            // No smooth scroll already occurring?
            if (!recyclerView.getLayoutManager().isSmoothScrolling()) {
                smoothScroller.setTargetPosition(selectedPosition);
                recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                Log.v("SMOOTH SCROLL CALLED " , "");
            }
        }
        else {
            recyclerView.getLayoutManager().scrollToPosition(selectedPosition);
        }
    }

    /** Notify date changed callback.*/
    private void notifyDateChangedCallback() {
        if (dateChangedCallback != null) {
            // Listeners receive a date index without padding, where 0 is today.
            dateChangedCallback.Do(selectedPosition - paddingCount);
        }
    }

    /** Set date changed callback.*/
    public void setDateChangedCallback(Callback.In<Integer> dateChangedCallback) {
        this.dateChangedCallback = dateChangedCallback;
    }


    /**
     * View holder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }

        DateCell getDateCell() {
            return (DateCell) itemView;
        }
    }

}
