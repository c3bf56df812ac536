/*
 * A mini variant of the channel row that only overrides the two hooks the parent constructor
 * calls, so the mini layout is inflated and the adapter is built with TYPE_MINI.
 */
package nz.co.solrovik.skyconrad.views.home;

import android.content.Context;
import android.util.AttributeSet;

import nz.co.solrovik.skyconrad.R;

public class MiniHomeHorizontalScrollerView extends HomeHorizontalScrollerView {
    public MiniHomeHorizontalScrollerView(Context context) {
        super(context);
    }

    public MiniHomeHorizontalScrollerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MiniHomeHorizontalScrollerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs during the parent constructor, before this class's constructor body.
     */
    @Override
    protected HomeHorizontalAdapter createAdapter(Context context) {
        return new HomeHorizontalAdapter(context, HomeVerticalAdapter.TYPE_MINI);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.mini_home_horizontal_scroller;
    }
}
