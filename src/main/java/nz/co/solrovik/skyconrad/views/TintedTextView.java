package nz.co.solrovik.skyconrad.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text button in the app's tint colour, grey while disabled. The colour is taken again each
 * time the view is attached, so it follows a tint change.
 */
public class TintedTextView extends AppCompatTextView {

    public TintedTextView(Context context) {
        super(context);
    }

    public TintedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{Color.GRAY, TintedImageView.getCurrentTintColor()}));
    }
}
