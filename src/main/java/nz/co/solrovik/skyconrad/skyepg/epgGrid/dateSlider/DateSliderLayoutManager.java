/*
 * Lays out the date slider's cells in one horizontal row from a single scroll offset. Each adapter
 * position maps to a left edge, padded so that a cell can sit at the viewport centre. Only cells
 * that overlap the viewport, plus the selected one, are attached. Scrolling clamps the offset to
 * the content range and re-lays out the visible cells. The selected position comes from
 * DateSliderAdapter through setSelectedDate, and the layout maths depends on the static
 * DateSliderAdapter.paddingCount, which the adapter's constructor sets.
 */
package nz.co.solrovik.skyconrad.skyepg.epgGrid.dateSlider;

import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import nz.co.solrovik.skyconrad.R;

/**
 * Custom LayoutManager for DateSlider RecyclerView.
 */
public class DateSliderLayoutManager extends RecyclerView.LayoutManager {

    /** Handle to parent recycler view.*/
    private RecyclerView recyclerView;

    /** Current selected position.*/
    private int selectedPosition = 0;

    /** Cached cell width, determined from dimension resource.*/
    private int cellWidth;

    /** Current scrolled offset.*/
    private int scrollOffset = 0;


    public DateSliderLayoutManager(RecyclerView parent) {
        recyclerView = parent;

        // Set cell width from dimension resource.
        cellWidth = (int)recyclerView.getContext().getResources().getDimension(R.dimen.date_cell_width);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // LayoutManager overrides


    @Override
    public int getPaddingLeft() {
        // Half the leftover width on each side lets the first and last real day be centred. For
        // example, a 1080px viewport with 120px cells gives 480px.
        return (recyclerView.getWidth() - cellWidth) / 2;
    }

    @Override
    public int getPaddingRight() {
        return (recyclerView.getWidth() - cellWidth) / 2;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
    }


    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        layoutDateCells(recycler, state);
    }




    /** Layout cells..*/
    private void layoutDateCells(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Each pass detaches all views into the scrap and re-adds only the ones needed, so no
        // stale cell stays attached after a scroll.
        detachAndScrapAttachedViews(recycler);

        View selected = null;

        // Layout all the cells.
        for (int i = 0; i < state.getItemCount(); i++) {
            if (isPositionVisible(i)) {
                View v = recycler.getViewForPosition(i);

                int cellLeft = getOffsetForPosition(i);
                int cellRight = cellLeft + cellWidth;

                // Selected?
                if (i == selectedPosition) {
                    // Clamp to bounds.
                    if (cellLeft < 0) {
                        // The selected cell is clamped into the range 0 to viewport width. It
                        // stays fully visible, pinned to an edge, when its natural slot is
                        // scrolled off-screen.
                        cellLeft = 0;
                    }
                    cellRight = cellLeft + cellWidth;

                    if (cellRight > getViewportWidth()) {
                        cellRight = getViewportWidth();
                        cellLeft = cellRight - cellWidth;
                    }

                    selected = v;
                }


                addView(v);
                // The layout call below uses cellWidth for the height as well, so each cell is
                // laid out square from the top edge.
                measureChildWithMargins(v, 0, 0);

                // Layout this cell.
                layoutDecorated(v, cellLeft, 0, cellRight, cellWidth);
            }
        }

        // Do after lay out all cells.
        if (selected != null) {
            // Moving the selected view last in drawing order draws it over any neighbour it
            // overlaps after clamping.
            selected.bringToFront();
            selected.setActivated(true);
        }
    }


    /** Return left side offset for position, taking into account scroll offset and padding.*/
    private int getOffsetForPosition(int position) {
        // Example with cellWidth 120, padding 480 and offset 240: position paddingCount+2 gets
        // 2*120-240+480 = 480, which is the centred slot.
        return (position - DateSliderAdapter.paddingCount) * cellWidth - getScrollOffset() + getPaddingLeft();
    }

    /** Get left edge x offset.*/
    @Override
    public int getDecoratedLeft(View child) {
        int position = recyclerView.getChildAdapterPosition(child);
        // Edges come from the position and the scroll offset, not from the laid-out bounds. So the
        // smooth scroller in DateSliderAdapter centres on the unclamped slot.
        return getOffsetForPosition(position);
    }

    /** Get right edge x offset.*/
    @Override
    public int getDecoratedRight(View child) {
        return getDecoratedLeft(child) + cellWidth;
    }


    private boolean isPositionVisible(int position) {
        // Always lay out selected position.
        if (position == selectedPosition) return true;


        // Otherwise, only lay out positions overlapping the viewport.
        int offset = getOffsetForPosition(position);

        // A cell whose right edge is exactly 0, or whose left edge is exactly the viewport width,
        // still counts as visible.
        if (offset + cellWidth < 0) {
            return false;
        }
        else if (offset > getViewportWidth()) {
            return false;
        }

        return true;
    }


    private int getViewportWidth() {
        return recyclerView.getWidth();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Clamps the offset to the range 0 to contentWidth minus viewport, and returns only the
        // distance actually moved, which is what RecyclerView treats as consumed.
        int contentWidth = computeContentWidth(state);

        if (getScrollOffset() + dx < 0) {
            dx = -getScrollOffset();
            setScrollOffset(0);
        }
        else if (getScrollOffset() + dx + getViewportWidth() > contentWidth) {
            dx = contentWidth - getScrollOffset() - getViewportWidth();
            setScrollOffset(contentWidth - getViewportWidth());
        }
        else {
            setScrollOffset(getScrollOffset() + dx);
        }

        layoutDateCells(recycler, state);
        return dx;
    }

    /** Compute content width.*/
    private int computeContentWidth(RecyclerView.State state) {
        // Only real days count, plus both paddings. For example, 10 days at 120px in a 1080px
        // viewport give 1200+960 = 2160. That allows a maximum offset of 1080, which centres the
        // tenth day.
        return (state.getItemCount() - DateSliderAdapter.paddingCount * 2) * cellWidth + getPaddingLeft() + getPaddingRight();
    }

    /** Center on position.*/
    public void centerInstantlyOnPosition(int position) {
        // Calc offset required for position.
        setScrollOffset( getOffsetForPosition(position + DateSliderAdapter.paddingCount) + getScrollOffset() - getPaddingLeft());

        // The offset set above works out to position*cellWidth, where position excludes padding,
        // and it is not clamped. requestLayout lets the next layout pass place the cells at that
        // offset.
        recyclerView.requestLayout();
    }

    /** Set the selected date. Cached to determine centering on scroll / scrollto operations.*/
    public void setSelectedDate(int position) {
        this.selectedPosition = position;
    }


    public PointF computeScrollVectorForPosition(int targetPosition) {
        // With no children attached there is no reference position, so null is returned.
        if (getChildCount() == 0) {
            return null;
        }

        // The direction compares the target with the adapter position of the first attached child.
        final int firstChildPos = getPosition(getChildAt(0));
        final int direction = targetPosition < firstChildPos ? -1 : 1;

        return new PointF(direction, 0);
    }


    @Override
    public Parcelable onSaveInstanceState() {
        Log.v("DateSliderLayoutManager", "SAVE INSTANCE STATE");
        Bundle bundle = new Bundle();
        // Only the scroll offset is saved. The selected position is not saved and must be set
        // again through setSelectedDate.
        bundle.putInt("HorzScrollOffset", getScrollOffset());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        Log.v("DateSliderLayoutManager", "RESTORE INSTANCE STATE");
        // This assumes the Parcelable is the Bundle produced by onSaveInstanceState.
        Bundle bundle = (Bundle) state;
        setScrollOffset(bundle.getInt("HorzScrollOffset"));
    }

    // region Getters / Setters


    /** Private scroll offset setter.*/
    private void setScrollOffset(int newScrollOffset) { scrollOffset = newScrollOffset; }

    /** Private scroll offset getter.*/
    private int getScrollOffset() { return scrollOffset; }


    // endregion
}
