/*
 * Static UI helpers: decides whether an event is airing by the synchronised clock, builds pressed
 * and enabled state backgrounds, and loads asset typefaces through one shared cache. All four font
 * getters go through loadFont, which keys the static map by asset path, so each asset is read at
 * most once per process once it loads. A failed load returns a system default that is not cached,
 * so the next call tries the asset again. Both background builders return a new drawable on every
 * call.
 */
package nz.co.solrovik.skyconrad.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.HashMap;

import nz.co.solrovik.skyconrad.managers.SkyMasterManager;
import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.views.TintedImageView;

public class SkyHelper {
    /**
     * Holds only typefaces that were created from assets, keyed by asset path.
     */
    private static HashMap<String, Typeface> fontCache = new HashMap<>();


    public static boolean isEventNowPlaying(Event event) {
        // Converts the clock to whole seconds, so event.start and event.end must also be in
        // seconds.
        long now = (SkyMasterManager.getSynchronisedDateTime().getTimeInMillis()/1000);
        if (now >= event.start && event.end > now) {
            Log.d("StartUpCalls", "now >= event.getStart() && event.getEnd() > now");
        } else {
            Log.d("StartUpCalls", "else of now >= event.getStart() && event.getEnd() > now");
        }
        // Start is inclusive and end is exclusive: with start 100 and end 200, now 100 is playing
        // and now 200 is not.
        return now >= event.start && event.end > now;
    }

    public static StateListDrawable getButtonCustomBackground(Context context, int backgroundColor) {

        float[] hsv = new float[3];
        Color.colorToHSV(backgroundColor, hsv);
        // Scales brightness by 1.2 for the pressed color, so V 0.5 becomes 0.6; black (V 0) stays
        // black. HSVToColor(float[]) returns a fully opaque color, so any alpha in the input is
        // dropped.
        hsv[2] *= 1.2f;
        int backgroundColorPressed = Color.HSVToColor(hsv);

        StateListDrawable listDrawable = new StateListDrawable();
        listDrawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(backgroundColorPressed));
        // StateListDrawable uses the first entry whose states match, and an empty set matches
        // everything, so this fallback must come after the pressed entry.
        listDrawable.addState(new int[] {}, new ColorDrawable(backgroundColor));
        return listDrawable;
    }

    @NonNull
    public static Typeface getEuclidFont(@NonNull Context context) {
        return loadFont(context, "fonts/EuclidSKY-Bold-app.otf", Typeface.defaultFromStyle(Typeface.BOLD));
    }

    @NonNull
    public static Typeface getEuclidAllCapsFont(@NonNull Context context){
        return loadFont(context, "fonts/EuclidSKY-Bold.ttf", Typeface.defaultFromStyle(Typeface.BOLD));
    }

    @NonNull
    public static Typeface getGraphikFont(@NonNull Context context) {
        return loadFont(context, "fonts/Graphik-SKY-Regular.otf", Typeface.defaultFromStyle(Typeface.NORMAL));
    }

    @NonNull
    public static Typeface getGraphikBoldFont(@NonNull Context context) {
        return loadFont(context, "fonts/Graphik-SKY-Web-Semibold.ttf", Typeface.defaultFromStyle(Typeface.BOLD));
    }

    @NonNull
    private static Typeface loadFont(@NonNull Context context, @NonNull String fontAssetName, @NonNull Typeface defaultFont) {
        Typeface font = fontCache.get(fontAssetName);
        if (font == null) {
            try {
                // A cache miss reads the asset; put only runs if creation did not throw.
                font = Typeface.createFromAsset(context.getAssets(), fontAssetName);
                fontCache.put(fontAssetName, font);
            } catch (Exception ignored) {
                // fall back to default font
                font = defaultFont;
            }
        }
        return font;
    }

    public static StateListDrawable getButtonTintBackground(Context context) {

        StateListDrawable listDrawable = new StateListDrawable();

        // Pressed and disabled states both get the tint at 0.4 intensity; order matters because
        // the first matching entry wins, so a pressed view never reaches the enabled entry.
        listDrawable.addState(new int[] {android.R.attr.state_pressed}, TintedImageView.getCurrentTintColorWithIntensityDrawable(0.4f));
        listDrawable.addState(new int[] {-android.R.attr.state_enabled}, TintedImageView.getCurrentTintColorWithIntensityDrawable(0.4f));
        listDrawable.addState(new int[] {android.R.attr.state_enabled}, TintedImageView.getCurrentTintColorDrawable());
        // The catch-all entry covers any state set not matched by the entries above.
        listDrawable.addState(new int[] {}, TintedImageView.getCurrentTintColorDrawable());

        return listDrawable;

    }
}
