/*
 * Builds two colour lists keyed on the checked state each time the switch is attached, one for the
 * thumb and one for the track, so a switch that is attached again picks up the current tint
 * colour.
 */
package nz.co.solrovik.skyconrad.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * A switch whose thumb and track show the app's tint colour when on and grey when off.
 */
public class TintedSwitch extends SwitchCompat {

    public TintedSwitch(Context context) {
        super(context);
    }

    public TintedSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintedSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        int tint = TintedImageView.getCurrentTintColor();
        // The first matching state set wins, and the empty set matches every state, so it must
        // stay last as the unchecked fallback.
        int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}};
        // Unchecked thumbs are light grey and unchecked tracks a darker grey, so the two stay
        // apart.
        setThumbTintList(new ColorStateList(states, new int[]{tint, Color.LTGRAY}));
        setTrackTintList(new ColorStateList(states, new int[]{tint, Color.GRAY}));
    }
}
