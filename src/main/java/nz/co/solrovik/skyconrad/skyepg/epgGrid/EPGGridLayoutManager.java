/*
 * Lays out a channel schedule grid for a RecyclerView: a header row of half-hour time cells, a
 * left column of channel cells, and a body of programme cells with one row per channel that
 * scrolls both ways. setupLayoutInfo turns EPGData into pixel rectangles (CellLayout) whose index
 * fields are adapter positions, and grows rightLimit and bottomLimit to the content bounds as each
 * rectangle is built. Each layout or scroll pass scraps all views and re-adds only those that fall
 * inside the viewport, shifted by horizontalOffset and verticalOffset. Horizontal scrolling can't
 * go left of the current time. A handler checks the clock every five seconds and moves that bound
 * forward when the minute changes.
 */
package nz.co.solrovik.skyconrad.skyepg.epgGrid;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

import nz.co.solrovik.skyconrad.managers.SkyMasterManager;
import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.cells.EPGGridCell;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.cells.EPGGridChannelCell;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.cells.EPGGridTimeCell;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.models.EPGChannelPrograms;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.models.EPGData;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.models.EPGTimeData;
import nz.co.solrovik.skyconrad.skyepg.models.Channel;
import nz.co.solrovik.skyconrad.skyepg.utilities.StoppableRunnable;
import nz.co.solrovik.skyconrad.utils.UICommons;
import nz.co.solrovik.skyconrad.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

/**
 * Content coordinates: x from 0 to channelHeight is the channel column, and programme and time
 * cells start at x = channelHeight plus their time offset in px. y from 0 to headerSize is the
 * time header, and row n starts at y = headerSize + n * channelHeight.
 */
public class EPGGridLayoutManager extends RecyclerView.LayoutManager {

    /**
     * Taken off each programme cell's width and height so neighbouring cells show a gap, while the
     * row pitch stays channelHeight.
     */
    private static final int cellGap = UICommons.dpToPx(2);
    /**
     * Row height and also the width of the channel column, since channel cells are square, which
     * is why programme and time x values start from it.
     */
    private static final int channelHeight = UICommons.dpToPx(60);
    /**
     * Height of the time header row; row 0 starts directly below it.
     */
    private static final int headerSize = UICommons.dpToPx(50);

    /**
     * Scroll position in content pixels: a cell at content (x, y) is drawn at (x -
     * horizontalOffset, y - verticalOffset), except that the channel column ignores
     * horizontalOffset and the header ignores verticalOffset.
     */
    private int verticalOffset = 0;
    private int horizontalOffset = 0;
    /**
     * Pixels from midnight to the grid start time, used to line up day jumps with calendar days.
     */
    private int dayStartOffset = 0;
    /**
     * Pixels from the grid start time to now; this is the lower bound for horizontal scrolling.
     */
    private int nowOffset = 0;
    private OrientationHelper horizontalHelper = OrientationHelper.createOrientationHelper(this, OrientationHelper.HORIZONTAL);

    private OrientationHelper verticalHelper = OrientationHelper.createOrientationHelper(this, OrientationHelper.VERTICAL);

    /**
     * Right and bottom edges of all content, grown by CellLayout.updateLimits as cells are built
     * and reset at the start of setupLayoutInfo.
     */
    private int rightLimit = 0;
    private int bottomLimit = 0;

    /**
     * One list per channel row, in the iteration order of the channel map; findFirstVisibleCell's
     * binary search assumes each list runs left to right.
     */
    private ArrayList<ArrayList<CellLayout>> programCells;
    private ArrayList<CellLayout> channelCells;
    private ArrayList<CellLayout> timeCells;
    private int channelCount;
    private long startTime;
    private int timeCount;
    /**
     * Number of header cells laid out per pass, counted from firstVisibleTimeIndex.
     */
    private int visibleTimeCount;

    private Handler handler;
    private RecyclerView recyclerView;

    private StoppableRunnable refreshRunnable;
    /**
     * Minute of the synchronised clock when nowOffset was last computed; the refresh runnable
     * compares the clock against it.
     */
    private int lastMinute;

    /**
     * The lists start empty and channelCount is 0, so a layout pass before setupLayoutInfo adds no
     * views. visibleTimeCount is the screen width over one half hour's px, rounded up: a 1080 px
     * screen with 300 px per half hour gives ceil(3.6) = 4, then 5.
     */
    EPGGridLayoutManager(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        channelCells = new ArrayList<>();
        timeCells = new ArrayList<>();
        programCells = new ArrayList<>();
        // Add an extra 1 for "padding"
        visibleTimeCount = (int)Math.ceil(Utils.getScreenWidth(recyclerView.getContext()) * 1.0f / minutesToPx(30)) + 1;
    }

    /**
     * Stops the minute refresh and drops the handler and all cell lists, so setupLayoutInfo must
     * run again before the next layout pass; with handler null it then starts a fresh refresh
     * loop. If setupLayoutInfo never ran, refreshRunnable is null, the exception is printed and
     * the clearing below still happens.
     */
    public void clearInfo() {
        try {
            refreshRunnable.stop();
            handler.removeCallbacks(refreshRunnable);
        } catch (Exception ex){
            ex.printStackTrace();
        }

        handler = null;

        channelCells.clear();
        channelCells = null;

        timeCells.clear();
        timeCells = null;

        programCells.clear();
        programCells = null;
    }

    /**
     * Rebuilds all cell geometry from epgData and recomputes nowOffset and dayStartOffset. One
     * running counter hands out adapter positions: programmes first, channel by channel, then
     * channels, then time cells. This matches the position ranges of EPGGridRecyclerAdapter, so
     * both must be given the same data in the same order.
     */
    public void setupLayoutInfo(EPGData epgData) {
        LinkedHashMap<String, EPGChannelPrograms> channelProgramData = epgData.getChannelProgramData();
        ArrayList<EPGTimeData> timeData = epgData.getTimeData();
        this.channelCount = channelProgramData.size();
        this.timeCount = timeData.size();
        this.startTime = epgData.getStartTime();

        long endTime = epgData.getEndTime();
        // Reset before any cell is built so updateLimits measures only the new data.
        rightLimit = 0;
        bottomLimit = 0;

        // Recreated against this manager; their getTotalSpace values are the viewport size used
        // for visibility and clamping.
        horizontalHelper = OrientationHelper.createOrientationHelper(this, OrientationHelper.HORIZONTAL);
        verticalHelper = OrientationHelper.createOrientationHelper(this, OrientationHelper.VERTICAL);

        recyclerView.setItemViewCacheSize(20);

        int cellIndex = 0;
        int n = 0;
        this.programCells = new ArrayList<>();

        for (String channelKey : channelProgramData.keySet()) {
            EPGChannelPrograms programs = channelProgramData.get(channelKey);
            ArrayList<CellLayout> cellLayout = new ArrayList<>();

            this.programCells.add(cellLayout);

            for (Event event: programs.getProgramData()) {
                // Times are seconds relative to startTime. The end is cut at the grid end, so a
                // programme that runs past it stops at the right edge.
                long start = event.start - this.startTime;
                long end = Math.min(event.end - this.startTime, endTime - this.startTime);

                cellLayout.add(new CellLayout(cellIndex++, start, end, n));
            }

            n++;
        }

        this.channelCells = new ArrayList<>();

        n = 0;
        for (Channel ch: epgData.getChannelData()) {
            // n is an int, so this picks the (int, int) channel constructor; a long here would
            // select the time-cell constructor instead.
            channelCells.add(new CellLayout(cellIndex++,n++
            ));
        }

        this.channelCount = Math.min(this.channelCount, this.programCells.size());
        this.timeCells = new ArrayList<>();
        for (EPGTimeData ed: timeData) {
            timeCells.add(new CellLayout(cellIndex++, ed.getTime() - startTime));
        }
        // All time cells share one width, so the first one gives the divisor for
        // firstVisibleTimeIndex; with no time cells the earlier value is kept.
        if(this.timeCells.size() > 0){
            timeCellWidth = this.timeCells.get(0).width;
        }

        Calendar cal = SkyMasterManager.getSynchronisedDateTime();
        lastMinute = cal.get(Calendar.MINUTE);
        // startTime is in seconds, and DateTime takes milliseconds.
        DateTime startDT = new DateTime(startTime*1000l);
        DateTime nowDT = new DateTime(cal);
        int minutesBetween = Minutes.minutesBetween(startDT, nowDT).getMinutes();

        // For example, 90 minutes after the grid start gives dpToPx(90 * WIDTHPERMINUTE).
        nowOffset = UICommons.dpToPx(minutesBetween * EPGGridFragment.WIDTHPERMINUTE);

        // Only the first setup, or one after a restore whose saved flag was false, jumps to now;
        // later setups keep the user's scroll position.
        if (!scrollOffsetSet) {
            horizontalOffset = nowOffset;
            pendingHorizontalOffset = horizontalOffset;
            scrollOffsetSet = true;
        }
        pendingHorizontalOffset = horizontalOffset;
        // rightLimit already reflects the new cells here. If the offset lies past them,
        // onLayoutChildren puts pendingHorizontalOffset back once and then clamps it.
        if(horizontalOffset > rightLimit){
            shouldResetOffset = true;
        }else{
            shouldResetOffset = false;
        }

        // A grid starting at 06:30 gives 390 minutes, so dayStartOffset is dpToPx(390 *
        // WIDTHPERMINUTE).
        DateTime startOfDayDT = startDT.withTimeAtStartOfDay();
        int minutesSinceMidnight = Minutes.minutesBetween(startOfDayDT, startDT).getMinutes();
        dayStartOffset = UICommons.dpToPx(minutesSinceMidnight * EPGGridFragment.WIDTHPERMINUTE);

        // The refresh loop is built only while handler is null, so repeated setups reuse it. Every
        // 5 seconds it compares the clock's minute with lastMinute, refreshes nowOffset on a
        // change, then reposts itself.
        if(handler == null) {
            handler = new Handler();
            if (refreshRunnable != null) {
                handler.removeCallbacks(refreshRunnable);
            }

            refreshRunnable = new StoppableRunnable() {
                @Override
                public void doWork() {
                    Calendar cal = SkyMasterManager.getSynchronisedDateTime();
                    if (cal.get(Calendar.MINUTE) != lastMinute) {
                        refreshNowPosition();
                        lastMinute = cal.get(Calendar.MINUTE);
                    }
                    handler.postDelayed(refreshRunnable, (long) 5000);
                }
            };
            handler.postDelayed(refreshRunnable, (long) 5000);
        }
    }

    /**
     * Recomputes nowOffset and clamps, so a viewport left of the new now is pushed forward, then
     * asks for a new layout.
     */
    private void refreshNowPosition() {
        Calendar cal = SkyMasterManager.getSynchronisedDateTime();
        DateTime startDT = new DateTime(startTime*1000l);
        DateTime nowDT = new DateTime(cal);
        int minutesBetween = Minutes.minutesBetween(startDT, nowDT).getMinutes();

        nowOffset = UICommons.dpToPx(minutesBetween * EPGGridFragment.WIDTHPERMINUTE);
        clampScrollOffsets();
        recyclerView.requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        // Children get their real size from Resize and layoutDecorated, not from these params.
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
    }

    /**
     * Offset that onLayoutChildren applies when shouldResetOffset is set; setupLayoutInfo and
     * horizontal scrolling keep it equal to horizontalOffset.
     */
    private int pendingHorizontalOffset = 0;
    private boolean shouldResetOffset = false;
    /**
     * Set once the initial jump to now has happened; it is saved and restored with the instance
     * state.
     */
    private boolean scrollOffsetSet = false;
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if(shouldResetOffset){
            horizontalOffset = pendingHorizontalOffset;
            shouldResetOffset = false;
        }
        clampScrollOffsets();

        layoutVisibleCells(recycler);
    }

    /**
     * Scraps every attached view and re-adds the visible ones in three passes: programme cells,
     * then the channel column, then the time header. Views are fetched by CellLayout.index, which
     * is the adapter position. An IndexOutOfBoundsException anywhere ends the pass with only the
     * views added so far.
     */
    private void layoutVisibleCells(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);

        try {
            // With no channels nothing is laid out, time cells included.
            if (channelCount > 0) {
                for (int n = firstVisibleChannel(); n <= lastVisibleChannel(); n++) {
                    ArrayList<CellLayout> cells = this.programCells.get(n);

                    if (cells == null) continue;

                    // Starts at the first cell that overlaps horizontally and stops at the first
                    // one that isn't visible, which depends on the cells running left to right.
                    for (int i = findFirstVisibleCell(cells); i < cells.size(); i++) {
                        if (!isCellVisible(cells, i)) break;

                        CellLayout layout = cells.get(i);
                        // The left edge is clipped to the channel column, so a programme that
                        // began earlier starts just right of the column. The width given to Resize
                        // is capped at the viewport width, but the laid-out right edge is not.
                        int left = Math.max(channelHeight, layout.left - horizontalOffset);
                        int right = layout.getRight() - horizontalOffset;
                        int width = Math.min(right - left, getViewportWidth());

                        View v = recycler.getViewForPosition(layout.index);
                        addView(v);

                        if (v instanceof EPGGridCell) {
                            ((EPGGridCell) v).Resize(width, layout.height);
                        }

                        measureChildWithMargins(v, 0, 0);
                        layoutDecorated(v, left, layout.top - verticalOffset, right, layout.getBottom() - verticalOffset);
                    }
                }

                // In the channel column x stays 0 whatever horizontalOffset is; rows shift only
                // vertically.
                for (int n = firstVisibleChannel(); n < channelCells.size(); n++) {
                    if (!isChannelVisible(n)) break;

                    CellLayout layout = channelCells.get(n);
                    int width = layout.width;

                    View v = recycler.getViewForPosition(layout.index);
                    addView(v);

                    if (v instanceof EPGGridChannelCell)
                        ((EPGGridChannelCell) v).Resize(layout.width, layout.height);
                    measureChildWithMargins(v, 0, 0);
                    layoutDecorated(v, 0, layout.top - verticalOffset, width, layout.getBottom() - verticalOffset);
                }

                // Header cells shift only horizontally and keep top 0, so the header stays fixed
                // while rows scroll under it. At most visibleTimeCount cells are laid out,
                // starting from firstVisibleTimeIndex.
                for (int n = firstVisibleTimeIndex(), ns = Math.min(timeCells.size(), visibleTimeCount + firstVisibleTimeIndex()); n < ns; n++) {
                    CellLayout layout = timeCells.get(n);
                    int left = layout.left - horizontalOffset;
                    int right = layout.getRight() - horizontalOffset;
                    int width = Math.min(right - left, getViewportWidth());
                    View v = recycler.getViewForPosition(layout.index);
                    addView(v);

                    if (v instanceof EPGGridTimeCell)
                        ((EPGGridTimeCell) v).Resize(width, layout.height);
                    measureChildWithMargins(v, 0, 0);
                    layoutDecorated(v, left, layout.top, right, layout.getBottom());
                }
            }
        }catch (IndexOutOfBoundsException ex){
            Log.v("EPGGRID LAYOUT", " INDEX OUT OF BOUNDS!!");
        }
    }

    /**
     * Row under the top of the viewport, clamped to 0..channelCount - 1; for example,
     * verticalOffset 150 with 60 px rows gives 2.
     */
    private int firstVisibleChannel() {
        return Math.max(0, Math.min(verticalOffset / channelHeight, channelCount - 1));
    }

    /**
     * Rounds up instead, giving the first row shown in full: 150 / 60 gives 3.
     */
    public int firstCompleteVisibleChannelIndex() {
        return Math.max(0, Math.min((int) Math.ceil((double) verticalOffset / (double) channelHeight), channelCount - 1));
    }

    /**
     * Last row that fits below the header: offset 0, viewport 650, header 50 and 60 px rows give
     * 600 / 60 = 10, capped at channelCount - 1.
     */
    private int lastVisibleChannel() {
        return Math.min((verticalOffset + getViewportHeight() - headerSize) / channelHeight, channelCount - 1);
    }

    /**
     * Half-hour slots scrolled past: horizontalOffset 650 with 300 px cells gives 2, capped at
     * timeCount.
     */
    private int firstVisibleTimeIndex() {
        return Math.min(horizontalOffset / timeCellWidth, timeCount);
    }

    /**
     * Starts at 1 so firstVisibleTimeIndex never divides by zero before any time cells exist.
     */
    private int timeCellWidth = 1;


    /**
     * Binary search for the first cell that overlaps the visible strip, with f as the low bound
     * and s as the exclusive high bound. With 5 cells: i = 2 lies left, so f = 3; i = 4 lies
     * right, so s = 4; i = 3 equals f and is returned. When one slot remains it is returned
     * unchecked, and an empty list returns 0.
     */
    private int findFirstVisibleCell(ArrayList<CellLayout> cells) {
        int s = cells.size();
        int f = 0;

        while (true) {
            int i = (s + f) / 2;
            if (i == f || i == s) return i;

            int result = compareToViewport(cells.get(i));

            switch (result) {
                case 0:
                    // Item is visible
                    // Walk back to the first visible item
                    for (int j = i; j > 0 && j < cells.size(); j--) {
                        // Steps left while the previous cell still overlaps, returning the first
                        // overlapping index.
                        result = compareToViewport(cells.get(j - 1));
                        if (result != 0) return j;
                    }

                    // Fallback: return the first item
                    return 0;

                case -1:
                    // Item is in front of viewport
                    f = i + 1;
                    break;

                case 1:
                    // Item is behind viewport
                    s = i;
                    break;
            }
        }
    }

    /**
     * Returns -1 when the cell ends before the area right of the channel column, 1 when it starts
     * past the viewport's right edge, and 0 otherwise.
     */
    private int compareToViewport(CellLayout cell) {
        if (cell.getRight() < horizontalOffset + channelHeight)
            // Cell is to the left of the visible cells
            return -1;

        if (cell.left > horizontalOffset + getViewportWidth())
            // Cell is to the right of the viewport
            return 1;

        return 0;
    }

    /**
     * Rectangle overlap test in content coordinates, with touching edges counted as visible.
     */
    private boolean isCellVisible(ArrayList<CellLayout> cells, int i) {
        return (cells.get(i).getBottom() >= verticalOffset && cells.get(i).top <= getViewportHeight() + verticalOffset && cells.get(i).getRight() >= horizontalOffset && cells.get(i).left <= getViewportWidth() + horizontalOffset);
    }

    private boolean isChannelVisible(int n) {
        return channelCells.get(n).getBottom() >= verticalOffset && channelCells.get(n).top <= getViewportHeight() + verticalOffset;
    }

    private int getViewportHeight() {
        return verticalHelper.getTotalSpace();
    }

    private int getViewportWidth() {
        return horizontalHelper.getTotalSpace();
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    /**
     * Clamps the offset to min..max - viewport width and returns the distance actually moved,
     * which RecyclerView uses to detect the edge. For example, with max 2000, viewport 800, offset
     * 1100 and dx 200, 2100 is over 2000, so dx becomes 100 and the offset 1200.
     */
    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int min = getMinHorizontalScroll();
        int max = getMaxHorizontalScroll();

        if (horizontalOffset + dx < min) {
            dx = min - horizontalOffset;
            horizontalOffset = min;
        } else if (horizontalOffset + dx + getViewportWidth() > max) {
            dx = max - horizontalOffset - getViewportWidth();
            horizontalOffset = Math.max(min, max - getViewportWidth());
        } else {
            horizontalOffset += dx;
        }

        // Kept in step so a later reset in onLayoutChildren doesn't jump back to an older
        // position.
        pendingHorizontalOffset = horizontalOffset;
        layoutVisibleCells(recycler);
        return dx;
    }

    /**
     * Same clamping with 0 as the top: offset 30 and dy -50 consume only -30.
     */
    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int max = getMaxVerticalScroll();

        if (verticalOffset + dy < 0) {
            dy = -verticalOffset;
            verticalOffset = 0;
        } else if (verticalOffset + dy + getViewportHeight() > max) {
            dy = max - verticalOffset - getViewportHeight();
            verticalOffset = Math.max(0, max - getViewportHeight());
        } else {
            verticalOffset += dy;
        }

        layoutVisibleCells(recycler);

        return dy;
    }

    /**
     * Scrolling can't go left of now; a negative nowOffset, when the grid starts in the future,
     * allows 0.
     */
    private int getMinHorizontalScroll() {
        return Math.max(0, nowOffset);
    }

    /**
     * At least the viewport width, so max minus viewport width is never negative.
     */
    private int getMaxHorizontalScroll() {
        return Math.max(rightLimit, horizontalHelper.getTotalSpace());
    }

    private int getMaxVerticalScroll() {
        return Math.max(bottomLimit, verticalHelper.getTotalSpace());
    }

    /**
     * Sets the offset without clamping and notifies the adapter, so a full layout pass follows.
     */
    private void setHorizontalOffset(int horizontalOffset) {
        this.horizontalOffset = horizontalOffset;
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Jumps to the same time of day on another day, where dayIndex counts from the day holding the
     * minimum scroll. With day width 2400 px, dayStartOffset 600, offset 1000 and min 0: (1000 +
     * 600) % 2400 - 600 = 1000, so day 1 gives 2400 + 1000 = 3400. Only 0 and the right edge are
     * enforced here.
     */
    public void scrollToDayKeepOffset(int dayIndex) {
        int currentMinimumDay = getMinHorizontalScroll()/UICommons.dpToPx(EPGGridFragment.WIDTHPERDAY);
        dayIndex += currentMinimumDay;
        int desiredFiboffset = UICommons.dpToPx(EPGGridFragment.WIDTHPERDAY);
        int currFirstVisibleDayOffset = (horizontalOffset + dayStartOffset)%desiredFiboffset;
        currFirstVisibleDayOffset = currFirstVisibleDayOffset - dayStartOffset;
        int desiredPositon = desiredFiboffset * dayIndex;
        desiredPositon += currFirstVisibleDayOffset;

        int minAllowed = 0;
        int maxAllowed = getMaxHorizontalScroll() - getViewportWidth();
        desiredPositon = Math.min(desiredPositon, maxAllowed);
        desiredPositon = Math.max(desiredPositon, minAllowed);
        if(desiredPositon > maxAllowed){
            desiredPositon = maxAllowed;
        }
        setHorizontalOffset(desiredPositon);
    }

    /**
     * Inverse of scrollToDayKeepOffset: with the numbers there, (3400 + 600) / 2400 - 0 = 1.
     */
    public int getCurrentDayIndex() {
        int currentMinimumDay = getMinHorizontalScroll()/UICommons.dpToPx(EPGGridFragment.WIDTHPERDAY);
        int desiredFiboffset = UICommons.dpToPx(EPGGridFragment.WIDTHPERDAY);
        return (horizontalOffset + dayStartOffset) / desiredFiboffset  - currentMinimumDay;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Log.v("EPGGridLayoutManager", "SAVE INSTANCE STATE");
        Bundle state = new Bundle();
        state.putInt("HorzScrollOffset", horizontalOffset);
        state.putInt("VertScrollOffset", verticalOffset);
        state.putBoolean("scrollOffsetSetOnce", scrollOffsetSet);
        state.putInt("rightLimit", rightLimit);
        state.putInt("bottomLimit", bottomLimit);
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        Log.v("EPGGridLayoutManager", "RESTORE INSTANCE STATE");
        Bundle bundle = (Bundle)state;
        horizontalOffset = bundle.getInt("HorzScrollOffset", 0);
        verticalOffset = bundle.getInt("VertScrollOffset", 0);
        scrollOffsetSet = bundle.getBoolean("scrollOffsetSetOnce", false);
        rightLimit = bundle.getInt("rightLimit", 0);
        bottomLimit = bundle.getInt("bottomLimit", 0);
    }

    /**
     * Works from rightLimit and bottomLimit directly, and when content is smaller than the
     * viewport Math.max falls back to the minimum. With rightLimit 500 and viewport 800, the
     * offset becomes max(min, -300) = min.
     */
    private void clampScrollOffsets() {

        int min = getMinHorizontalScroll();

        if (horizontalOffset < min)
            horizontalOffset = min;
        else if (horizontalOffset + getViewportWidth() > rightLimit)
            horizontalOffset = Math.max(min, rightLimit - getViewportWidth());


        if (verticalOffset < 0)
            verticalOffset = 0;
        else if (verticalOffset + getViewportHeight() > bottomLimit)
            verticalOffset = Math.max(0, bottomLimit - getViewportHeight());
    }

    /**
     * Counts whole minutes only: 90 seconds gives one minute's width.
     */
    private static int secondsToPx(long seconds) {
        return minutesToPx((int)(seconds / 60));
    }

    private static int minutesToPx(int minutes) {
        return UICommons.dpToPx(minutes * EPGGridFragment.WIDTHPERMINUTE);
    }

    /**
     * Content-space rectangle plus adapter position. It is an inner (non-static) class, so each
     * constructor can grow the enclosing manager's rightLimit and bottomLimit.
     */
    class CellLayout {
        int index;
        int height = channelHeight;
        int top = 0;
        int width;
        int left;

        /**
         * Channel cell: a channelHeight square at x 0 in row n.
         */
        CellLayout(int index, int n) {
            this.index = index;
            left = 0;
            width = channelHeight;
            top = headerSize + n * height;

            updateLimits();
        }


        /**
         * Time header cell: half an hour wide at y 0, shifted right past the channel column.
         */
        CellLayout(int index, long seconds) {
            this.index = index;
            left = channelHeight + secondsToPx(seconds);
            width = minutesToPx(30);
            height = headerSize;
            updateLimits();
        }

        /**
         * Programme cell. top uses the full channelHeight pitch because height is reduced by
         * cellGap only afterwards. For example, start 1800 s and end 5400 s give left
         * channelHeight + minutesToPx(30) and width minutesToPx(60) - cellGap.
         */
        CellLayout(int index, long start, long end, int n) {
            this.index = index;
            width = secondsToPx(end - start) - cellGap;
            left = channelHeight + secondsToPx(start);
            top = headerSize + n * height;
            height = channelHeight - cellGap;

            updateLimits();
        }

        private void updateLimits() {
            if (getRight() > rightLimit) rightLimit = getRight();
            if (getBottom() > bottomLimit) bottomLimit = getBottom();
        }

        int getRight() {
            return left + width;
        }

        int getBottom() {
            return top + height;
        }
    }
}
