/*
 * Image view and static helpers that share one app-wide tint colour, held in class statics guarded
 * by the class lock. The colour comes from a six-entry palette of colour resources.
 * incrementTintColor steps the saved palette index, stores it, updates the current colour and
 * notifies listeners. tintDrawableWithCurrentTintColor loads the saved colour on first use.
 * Instances apply the colour as a filter when attached and while pressed or selected, and
 * setImageResource tints the drawable itself.
 */
package nz.co.solrovik.skyconrad.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.utils.NotificationCenter;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SettingSharedPrefData;

public class TintedImageView extends AppCompatImageView {

    public boolean allowPressAndSelect = true;
    private static int currentTintColor = 0xff8c4598;
    /**
     * Set once a colour has been loaded or assigned through changeTintColor.
     */
    private static boolean tintColorSet = false;
    /**
     * Only incrementTintColor assigns this, so it reads 0 until that method has run in the
     * process.
     */
    private static int currentTintColorIndex;

    /**
     * These values follow the declaration order of TintColor, so each one selects the matching
     * entry in tintColorForIndex.
     */
    public static final int TINT_COLOR_PINK_PANTHER = 0;
    public static final int TINT_COLOR_COOL_RUNNINGS = 1;
    public static final int TINT_COLOR_NYPD_BLUE = 2;
    public static final int TINT_COLOR_THE_COLOR_PURPLE = 3;
    public static final int TINT_COLOR_GREEN_MILE = 4;
    public static final int TINT_COLOR_CLOCKWORK_ORANGE = 5;

    public TintedImageView(Context context) {
        super(context);
    }

    public TintedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static synchronized void changeTintColor(int value) {
        currentTintColor = value;
        tintColorSet = true;
    }

    public static synchronized int getCurrentTintColorIndex() {
        return currentTintColorIndex;
    }

    public static synchronized int getCurrentTintColor() {
        return currentTintColor;
    }

    /**
     * Keeps hue and value and scales saturation: 0.5 halves it, and 0 gives a gray of the same
     * brightness.
     */
    static synchronized private int colorWithIntensity(float intesity) {
        float[] hsv = new float[3];
        Color.colorToHSV(currentTintColor, hsv);
        hsv[1] *= intesity;
        return Color.HSVToColor(hsv);
    }

    static synchronized public ColorDrawable getCurrentTintColorDrawable() {
        return new ColorDrawable(currentTintColor);
    }

    static synchronized public ColorDrawable getCurrentTintColorWithIntensityDrawable(float intensity) {
        return new ColorDrawable(colorWithIntensity(intensity));
    }

    public static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        // mutate gives this drawable its own state, so tinting it does not recolour other
        // drawables loaded from the same resource.
        Drawable strongRef = drawable.mutate();

        // Below API 21 the tint is applied through the compat wrapper; from 21 on, an SRC_IN
        // filter paints the tint colour wherever the drawable is opaque.
        if (Build.VERSION.SDK_INT < 21) {
            strongRef = DrawableCompat.wrap(strongRef);
            DrawableCompat.setTint(strongRef, color);
            strongRef = DrawableCompat.unwrap(strongRef);
        } else {
            strongRef.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        return strongRef;
    }

    public static Drawable tintDrawableWithCurrentTintColor(Context context, Drawable drawable) {
        // Reload the saved tint colour when none is set
        if (!tintColorSet) {
            int currentColor = SettingSharedPrefData.loadTintColor(context);
            final int tintColor = tintColorForIndex(context, currentColor);
            TintedImageView.changeTintColor(tintColor);
        }
        return tintDrawable(drawable, TintedImageView.getCurrentTintColor());
    }

    @Override
    public void setImageResource(int resId) {
        // Unlike tintDrawableWithCurrentTintColor, this does not load the saved colour, so before
        // any colour is set it uses the built-in default.
        setImageDrawable(tintDrawable(getResources().getDrawable(resId), getCurrentTintColor()));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The image is tinted as soon as it appears; the press and select handlers below replace
        // or clear this filter on their next change.
        this.setColorFilter(currentTintColor);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (!this.allowPressAndSelect) {
            return;
        }
        // The tint stays while the view is selected or pressed and is removed only when neither
        // holds; setPressed mirrors the same test. With allowPressAndSelect false, both handlers
        // leave the filter alone.
        if (!selected && !this.isPressed()) {
            this.setColorFilter(null);
        } else {
            setColorFilter(currentTintColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (!this.allowPressAndSelect) {
            return;
        }
        if (!pressed && !this.isSelected()) {
            this.setColorFilter(null);
        } else {
            setColorFilter(currentTintColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public static void incrementTintColor(@NonNull Context context, @NonNull TintedImageViewCallback callback)
    {
        // Wraps round: with six colours, a saved index of 5 becomes 6, which equals the count, so
        // it restarts at 0. The index is saved before the colour changes, and the notification and
        // callback run last, so listeners see the new colour.
        int index = SettingSharedPrefData.loadTintColor(context) + 1;
        if (index == TintColor.values().length) {
            index = 0;
        }
        currentTintColorIndex = index;
        SettingSharedPrefData.saveTintColor(context, currentTintColorIndex);
        changeTintColor(tintColorForIndex(context, index));

        NotificationCenter.postNotification(context.getString(R.string.chnage_colour_notfication), null);
        callback.colorChanged();
    }

    @ColorInt
    public static int tintColorForIndex(@NonNull Context context, int index) {
        // Out-of-range indexes, such as a bad saved value, fall back to the first colour.
        if (index < 0 || index >= TintColor.values().length)
            index = 0;

        return ContextCompat.getColor(context, TintColor.values()[index].colorID);
    }

    public interface TintedImageViewCallback {
        void colorChanged();
    }

    enum TintColor {
        PINK_PANTHER(R.color.pink_panther),
        COOL_RUNNINGS(R.color.cool_runnings),
        NYPD_BLUE(R.color.NYPDBlue),
        THE_COLOR_PURPLE(R.color.theColourPurple),
        GREEN_MILE(R.color.greenMile),
        CLOCKWORK_ORANGE(R.color.clockworkorange);

        private final int colorID;
        TintColor(@ColorRes int colorID) {
            this.colorID = colorID;
        }
    }
}
