/*
 * Shared UI helpers: a lazily created singleton that caches the bold brand typeface, plus static
 * lookups for theme-aware colors and screen height, and a static list of color resource ids filled
 * when the class loads.
 */
package nz.co.solrovik.skyconrad.skyepg.utilities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Display;

import java.util.ArrayList;

import nz.co.solrovik.skyconrad.R;

public class UICommons {

    //Singleton instance
    private static UICommons instance;

    //Typeface
    private Typeface typeface;

    //Colors
    private static ArrayList<Integer> colors = new ArrayList<>();

    //Private constructor
    private UICommons() {

    }

    //Get the current instance
    public static UICommons getInstance() {
        //Check for null
        if (instance == null) {
            //Create new object
            instance = new UICommons();
        }

        return instance;
    }

    //Get Sky fonts
    public Typeface getSkyFonts(Context context) {
        //Check for null
        if (typeface == null) {
            //Get Bold font
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/EuclidSKY-Bold.ttf");
        }

        // The font is loaded from assets on the first call and cached, so later calls return the
        // same Typeface and ignore their context argument.
        return typeface;
    }

    //Get colors
    public int getColor(Context context, int colorID) {
        int color;
        //Check Android Version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the theme-aware overload resolves the color against the context's theme;
            // older versions use the overload without a theme.
            color = context.getResources().getColor(colorID, context.getTheme());
        } else {
            color = context.getResources().getColor(colorID);
        }

        return color;
    }

    //Get screen height
    public static int getScreenHeight(Activity context) {
        // Returns the height in pixels of the default display as reported by Display.getSize.
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    static {
        // Holds 28 entries in which each of seven color resources appears four times, and no two
        // consecutive entries are the same color.
        colors.add(R.color.nypdblue);
        colors.add(R.color.clockworkorange);
        colors.add(R.color.colorpurple);
        colors.add(R.color.pinkpanther);
        colors.add(R.color.crimsonrivers);
        colors.add(R.color.greenmile);
        colors.add(R.color.coolrunnings);
        colors.add(R.color.clockworkorange);
        colors.add(R.color.crimsonrivers);
        colors.add(R.color.nypdblue);
        colors.add(R.color.pinkpanther);
        colors.add(R.color.coolrunnings);
        colors.add(R.color.greenmile);
        colors.add(R.color.colorpurple);
        colors.add(R.color.coolrunnings);
        colors.add(R.color.nypdblue);
        colors.add(R.color.greenmile);
        colors.add(R.color.colorpurple);
        colors.add(R.color.pinkpanther);
        colors.add(R.color.crimsonrivers);
        colors.add(R.color.clockworkorange);
        colors.add(R.color.coolrunnings);
        colors.add(R.color.greenmile);
        colors.add(R.color.crimsonrivers);
        colors.add(R.color.nypdblue);
        colors.add(R.color.colorpurple);
        colors.add(R.color.clockworkorange);
        colors.add(R.color.pinkpanther);
    }
}
