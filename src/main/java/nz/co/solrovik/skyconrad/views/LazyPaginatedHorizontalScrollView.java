/*
 * A horizontal scroll view that snaps to pages pageWidth wide, with page indices clamped to 0..3,
 * and asks a delegate whether each target page may be reached. ACTION_DOWN records the starting
 * page. A release snaps to the nearest allowed page, and a fling moves at most one page in the
 * direction of the velocity. Both animations drive the shared Scroller through settleRunnable,
 * which reposts itself each frame until the scroller finishes. It then clears the flinging flag
 * and tells the delegate whether the move went forward, but only if the view ended on a different
 * page. While a fling is running, every touch is consumed.
 */
package nz.co.solrovik.skyconrad.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

public class LazyPaginatedHorizontalScrollView extends HorizontalScrollView {
    /**
     * True from a fling until settleRunnable sees the scroller finish; while true, both touch
     * handlers claim every event.
     */
    private boolean flinging;
    private LazyPaginatedScrollView.LazyScrollViewDelegate delegate;
    private int pageWidth;
    private float downY;
    private float downX;
    private Scroller scroller;
    private Runnable settleRunnable;
    /**
     * Page index when the current gesture began; settleRunnable compares the final page with it to
     * decide whether to notify the delegate.
     */
    private int startPage;

    public LazyPaginatedHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public LazyPaginatedHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LazyPaginatedHorizontalScrollView(Context context) {
        super(context);
        init();
    }

    /**
     * With scroller nulled, onTouchEvent, smoothScrollTo and a pending settleRunnable return
     * early.
     */
    public void cleanUp(){
        delegate = null;
        scroller = null;
        settleRunnable = null;
    }

    private void init() {
        this.flinging = false;

        this.scroller = new Scroller(getContext());
        this.settleRunnable = new Runnable() {
            @Override
            public void run() {
                if (scroller==null)return;
                scroller.computeScrollOffset();
                scrollTo(scroller.getCurrX(), 0);
                if (!scroller.isFinished()) {
                    post(this);
                } else {
                    flinging = false;
                    // A positive delta means the view ended further right, reported as true
                    // (forward).
                    int delta = (int) (scroller.getCurrX() - scroller.getStartX());
                    if (currentPageIndex() != startPage) {
                        notifyCenteredOnPage(delta > 0 ? true : false);
                    }
                }
            }
        };
    }

    private void notifyCenteredOnPage(boolean plus) {

        Log.d("EPGDEBUG", " LazyPaginatedHorizontalScrollView centeredOnPage ::::");
        if (delegate != null) {
            delegate.centeredOnPage(plus);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (delegate != null) {
            delegate.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (flinging) {
            return true;
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            startPage = currentPageIndex();
            downY = ev.getY();
            downX = ev.getX();
            return super.onInterceptTouchEvent(ev);
        }

        float deltaY = ev.getY() - downY;
        if (deltaY < 0) {
            deltaY = -deltaY;
        }

        float deltaX = ev.getX() - downX;
        if (deltaX < 0) {
            deltaX = -deltaX;
        }
        // Intercepts only when horizontal travel exceeds half the vertical, e.g. dx 30, dy 50 → 30
        // > 25, so the parent class decides; dx 20 leaves the event to the child.
        if (deltaX > (deltaY / 2)) {
            return super.onInterceptTouchEvent(ev);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(scroller==null)return false;
        if (flinging) {
            return true;
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            startPage = currentPageIndex();
        }

        boolean ret = false;
        // exceptions from the superclass are swallowed
        try {
            ret = super.onTouchEvent(ev);
        } catch (Exception ex) {
        }

        if (ret) {
            if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                // Without a page width there is nothing to snap to.
                if (pageWidth <= 0) {
                    return ret;
                }
                // An animation already running, such as one started by fling during this gesture,
                // is left to finish instead of being replaced by a snap.
                if (!scroller.isFinished()) {
                    return ret;
                }

                int page = pageWidth == 0 ? 0 : pageIndexForX(getScrollX());
                int current = startPage;

                if (delegate != null && delegate.canScrollToPageIndex(page)) {
                    smoothScrollTo(page * pageWidth);
                } else {
                    smoothScrollTo(startPage * pageWidth);
                }

                // smoothScrollTo overwrote startPage with the current page; restoring the
                // gesture's start page lets settleRunnable compare the final page with where the
                // gesture began.
                startPage = current;
            }
        }

        return ret;
    }

    @Override
    public void fling(int velocityX) {
        if (delegate == null) return;
        if (pageWidth <= 0) return;

        if (flinging) return;
        flinging = true;

        int targetStartPage = startPage;

        // The fling only seeds the scroller's start position and a 0..4-page range; the final X is
        // overridden below.
        scroller.fling(getScrollX(), getScrollY(), velocityX, 0, 0, pageWidth * 4, 0, 0);
        scroller.setFriction(0.01f);
        // One page in the velocity's direction, clamped to 0..3, e.g. start 3 with positive
        // velocity gives 4 → 3.
        int targetPage = Math.max(0, velocityX >= 0 ? targetStartPage + 1 : targetStartPage - 1);
        targetPage = Math.min(3, targetPage);
        if (delegate.canScrollToPageIndex(targetPage)) {
            scroller.setFinalX(pageWidth * targetPage);
        } else {
            scroller.setFinalX(startPage * pageWidth);
        }
        // Adds 300 ms to whatever duration the fling computed.
        scroller.extendDuration(300);

        // When the target equals the start page, no settle animation runs and the view stays at
        // its current offset.
        if (targetStartPage == targetPage) {
            scroller.forceFinished(true);
            flinging = false;
        } else {
            post(settleRunnable);
        }
    }

    private void smoothScrollTo(int x) {
        if (scroller==null)return;
        startPage = currentPageIndex();

        // The velocity of 300 only starts the scroller; the final X set next decides where it
        // ends.
        scroller.fling(getScrollX(), getScrollY(), 300, 0, 0, pageWidth * 4, 0, 0);
        scroller.setFriction(0.01f);
        scroller.setFinalX(x);
        scroller.extendDuration(300);

        post(settleRunnable);
    }

    private int currentPageIndex() {
        return pageIndexForX(getScrollX());
    }

    private int pageIndexForX(int x) {
        if (pageWidth == 0) {
            return 0;
        }
        // Rounds to the nearest page: pageWidth 400 and x 650 give (650 + 200) / 400 = 2.
        int page = (x + (pageWidth / 2)) / pageWidth;
        return Math.min(3, Math.max(0, page));
    }
}
