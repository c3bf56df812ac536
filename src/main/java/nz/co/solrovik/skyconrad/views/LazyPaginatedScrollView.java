/*
 * The vertical counterpart of the paginated horizontal view: it snaps to pages pageHeight tall,
 * clamps the current page to 0..2, and shares the same delegate interface. It starts intercepting
 * a drag only once vertical travel passes a threshold from Utils.getCertainDPI for 60, and it also
 * forwards each touch it handles to its content view. A fling goes back to the starting page if
 * the drag already moved against the fling's direction. scrollToY lets callers animate to any
 * offset. The settle runnable clears the flinging flag and notifies the delegate with false when
 * the view ends on a new page.
 */
package nz.co.solrovik.skyconrad.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.widget.Scroller;

import nz.co.solrovik.skyconrad.utils.Utils;

public class LazyPaginatedScrollView extends ScrollView {

    /**
     * Extra milliseconds added through extendDuration to fling and snap animations.
     */
    public static final int SCROLL_SPEED = 300;

    private boolean flinging;
    private LazyScrollViewDelegate delegate;
    private int pageHeight;
    private float downY;
    private Scroller scroller;
    private Runnable settleRunnable;
    private int startPage;

    public void cleanUp() {
        delegate = null;
        scroller = null;
        settleRunnable = null;
    }

    public LazyPaginatedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public LazyPaginatedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LazyPaginatedScrollView(Context context) {
        super(context);
        init();
    }

    private void init() {
        this.flinging = false;

        this.scroller = new Scroller(getContext());
        this.settleRunnable = new Runnable() {
            @Override
            public void run() {
                if (scroller == null) return;

                scroller.computeScrollOffset();
                scrollTo(0, scroller.getCurrY());
                if (!scroller.isFinished()) {
                    post(this);
                } else {
                    flinging = false;
                    // The delegate is told only when the settled page differs from the page the
                    // gesture or scroll began on.
                    if (currentPageIndex() != startPage) {
                        notifyCenteredOnPage();
                    }
                }
            }
        };
    }

    private void notifyCenteredOnPage() {
        if (delegate != null) {
            delegate.centeredOnPage(false);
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
        // Unlike the horizontal view, this returns false while flinging, so touches pass to
        // children instead of being claimed.
        if (flinging || scroller == null) {
            return false;
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            startPage = currentPageIndex();
            downY = ev.getY();

            return super.onInterceptTouchEvent(ev);
        }

        float deltaY = ev.getY() - downY;
        if (deltaY < 0) {
            deltaY = -deltaY;
        }
        if (deltaY > Utils.getCertainDPI(getContext(), 60)) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // During a fling touches are refused, so the running animation is not disturbed.
        if (flinging || scroller == null) {
            return false;
        }

        boolean ret;
        // exceptions from the superclass are swallowed
        try {
            ret = super.onTouchEvent(ev);
        } catch (Exception ex) {
            return false;
        }
        // forward the event to the content view as well
        getChildAt(0).onTouchEvent(ev);

        if (ret) {
            if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                if (pageHeight <= 0) {
                    return ret;
                }

                if (!scroller.isFinished()) {
                    return ret;
                }

                // This page index is not clamped, e.g. pageHeight 500 and scrollY 1300 give (1300
                // + 250) / 500 = 3; the delegate's answer decides whether it is used.
                int page = pageHeight == 0 ? 0 : (getScrollY() + (pageHeight / 2)) / pageHeight;

                if (delegate != null && delegate.canScrollToPageIndex(page)) {
                    smoothScrollTo(page * pageHeight);
                } else {
                    smoothScrollTo(startPage * pageHeight);
                }
            }
        }

        return ret;
    }

    @Override
    public void fling(int velocityY) {
        if (delegate == null) return;
        if (pageHeight <= 0 || scroller == null) return;

        if (flinging) return;
        flinging = true;

        boolean overScroll = false;
        int originalScroll = startPage * pageHeight;
        // Marks a fling that runs against the drag, e.g. start page 2, pageHeight 500, original
        // 1000: a velocity ≥ 0 with scrollY 850 < 900 sets overScroll and settles back on page 2.
        if (velocityY >= 0 && (getScrollY() < originalScroll * 0.9)) {
            overScroll = true;
        } else if (velocityY < 0 && (getScrollY() > originalScroll * 1.1)) {
            overScroll = true;
        }

        int targetStartPage = startPage;
        // The content's height is the fling's maximum Y.
        int scrollY = getChildAt(0).getHeight();
        scroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0, 0, scrollY);
        scroller.setFriction(0.01f);

        int targetPage = Math.max(0, velocityY >= 0 ? targetStartPage + 1 : targetStartPage - 1);
        // Clamps the fling target to pages 0..2.
        targetPage = Math.min(2, targetPage);
        if (delegate.canScrollToPageIndex(targetPage) && !overScroll) {
            scroller.setFinalY(pageHeight * targetPage);
        } else {
            scroller.setFinalY(pageHeight * targetStartPage);
        }
        scroller.extendDuration(SCROLL_SPEED);

        // When the target equals the start page, the scroller is stopped and nothing is posted, so
        // the view stays at its current offset.
        if (targetStartPage == targetPage) {
            scroller.forceFinished(true);
            flinging = false;
        } else {
            post(settleRunnable);
        }
    }

    private void smoothScrollTo(int y) {
        if (scroller == null) return;

        int scrollY = getChildAt(0).getHeight();
        // Zero friction and a token velocity just start the scroller; setFinalY and extendDuration
        // fix where it ends and how long it takes.
        scroller.fling(getScrollX(), getScrollY(), 0, 100, 0, 0, 0, scrollY);
        scroller.setFriction(0f);
        scroller.setFinalY(y);
        scroller.extendDuration(SCROLL_SPEED);

        post(settleRunnable);
    }

    /**
     * Animates to any Y, adding speed milliseconds to the duration; startPage is reset first, so
     * the delegate hears about a page change from this scroll too.
     */
    public void scrollToY(int y, int speed) {
        if (scroller == null) return;

        startPage = currentPageIndex();
        int scrollY = getChildAt(0).getHeight();
        scroller.fling(getScrollX(), getScrollY(), 0, 100, 0, 0, 0, scrollY);
        scroller.setFriction(0f);

        scroller.setFinalY(y);
        scroller.extendDuration(speed);

        post(settleRunnable);
    }

    private int currentPageIndex() {
        if (pageHeight == 0) {
            return 0;
        }
        int page = (getScrollY() + (pageHeight / 2)) / pageHeight;
        return Math.min(2, Math.max(0, page));
    }

    /**
     * canScrollToPageIndex gates every snap and fling target, centeredOnPage fires after a settle
     * that lands on a new page, and onScrollChanged mirrors each scroll offset change.
     */
    public interface LazyScrollViewDelegate {
        public boolean canScrollToPageIndex(int pageIndex);

        public void centeredOnPage(boolean isScrollHorizontal);

        public void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
