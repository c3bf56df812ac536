package nz.co.solrovik.skyconrad.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.annotation.ColorRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

/**
 * An ImageView coloured by a colour selector: on every state change (enabled, pressed...) the
 * image takes the selector's colour for the new state, over any colour filter set before.
 */
public class TintSelectorImageView extends AppCompatImageView {

    private ColorStateList selector;

    public TintSelectorImageView(Context context) {
        super(context);
    }

    public TintSelectorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintSelectorImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSelectorResId(@ColorRes int selectorResId) {
        selector = ContextCompat.getColorStateList(getContext(), selectorResId);
        applySelector();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        applySelector();
    }

    private void applySelector() {
        // Called from the super constructor too, before the selector is set.
        if (selector != null) {
            setColorFilter(selector.getColorForState(getDrawableState(), selector.getDefaultColor()), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
