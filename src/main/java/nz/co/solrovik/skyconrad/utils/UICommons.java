/*
 * Shared UI utilities: dp and px conversion, theme-aware color lookup, a screen-width based grid
 * column count, styled snackbars and soft keyboard toggling. Instance methods are reached through
 * a lazily created singleton, while the snackbar, keyboard and dpToPx(int) helpers are static.
 * Each public snackbar method inflates its own content layout and hands it to createSnackBar. That
 * method hides the stock message view, strips padding, writes the message into the content's text
 * view, adds the content, makes a tap anywhere dismiss the bar, and shows it. The column count
 * reads system display metrics rather than an Activity's.
 */
package nz.co.solrovik.skyconrad.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import nz.co.solrovik.skyconrad.R;

public class UICommons {
    private static UICommons instance = null;
    /**
     * Twenty-eight entries that cycle through seven color resources, each one appearing four times
     * in a differing order.
     */
    private static ArrayList<Integer> colorIds = new ArrayList<>();

    static {
        // predefined order of colors
        colorIds.add(R.color.nypdblue);
        colorIds.add(R.color.clockworkorange);
        colorIds.add(R.color.colorpurple);
        colorIds.add(R.color.pinkpanther);
        colorIds.add(R.color.crimsonrivers);
        colorIds.add(R.color.greenmile);
        colorIds.add(R.color.coolrunnings);
        colorIds.add(R.color.clockworkorange);
        colorIds.add(R.color.crimsonrivers);
        colorIds.add(R.color.nypdblue);
        colorIds.add(R.color.pinkpanther);
        colorIds.add(R.color.coolrunnings);
        colorIds.add(R.color.greenmile);
        colorIds.add(R.color.colorpurple);
        colorIds.add(R.color.coolrunnings);
        colorIds.add(R.color.nypdblue);
        colorIds.add(R.color.greenmile);
        colorIds.add(R.color.colorpurple);
        colorIds.add(R.color.pinkpanther);
        colorIds.add(R.color.crimsonrivers);
        colorIds.add(R.color.clockworkorange);
        colorIds.add(R.color.coolrunnings);
        colorIds.add(R.color.greenmile);
        colorIds.add(R.color.crimsonrivers);
        colorIds.add(R.color.nypdblue);
        colorIds.add(R.color.colorpurple);
        colorIds.add(R.color.clockworkorange);
        colorIds.add(R.color.pinkpanther);
    }

    private UICommons() {
    }

    /**
     * Lazy creation with no synchronisation; the class keeps no per-instance state.
     */
    public static UICommons getInstance() {
        if(instance == null) {
            instance = new UICommons();
        }
        return instance;
    }

    @Deprecated
    public int pxToDp(Context context, int px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to nearest: 100 px at density 3 gives 33.83, so
        // 33, and 101 px gives 34.17, so 34.
        return (int) ((px / displayMetrics.density) + 0.5f);
    }

    @Deprecated
    public int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) ((dp * displayMetrics.density) + 0.5f);
    }

    /**
     * From API 23 the color resolves against the context's theme; older versions use the overload
     * without a theme.
     */
    public int getColor(Context context, int resourceID) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(resourceID, context.getTheme());
        } else {
            return context.getResources().getColor(resourceID);
        }
    }

    @Deprecated
    public int getScreenWidth(Context context) {
        // The context must be an Activity, or the cast throws ClassCastException.
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    @Deprecated
    public int getHeight16x9(Context context) {
        // Integer math truncates: a width of 1080 gives 9720 / 16 = 607.
        return (getScreenWidth(context)*9)/16;
    }

    private int getSystemScreenWidth() {
        // Resources.getSystem() reports the whole display, independent of any Activity or app
        // configuration.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    private int systemPxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) ((px / displayMetrics.density) + 0.5f);
    }

    /**
     * A static counterpart of the instance dpToPx that uses system density, so no Context is
     * needed.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) ((dp * displayMetrics.density) + 0.5f);
    }

    public int getNumberOfCatchUpGridColumns() {
        int n = 0;
        int systemScreenWidthInDp = getInstance().systemPxToDp(getInstance().getSystemScreenWidth());
        Log.d("Density", "Screenwidth in dp:" + systemScreenWidthInDp);

        // Example: 1080 px at density 2.625 is 411 dp, which falls under 500, so 3 columns.
        if (systemScreenWidthInDp < 360)
        {
            n = 2;
        }
        else if (systemScreenWidthInDp < 500)
        {
            n = 3;
        }
        else if (systemScreenWidthInDp < 1020)
        {
            n = 4;
        }
        else if (systemScreenWidthInDp < 1200)
        {
            n = 6;
        }
        else
        {
            n = 7;
        }
        return n;
    }


    public static Snackbar showErrorSnackBar(@NonNull View hostView, @StringRes int textResId) {
        // Uses the short duration as the default.
        return showErrorSnackBar(hostView, textResId, Snackbar.LENGTH_SHORT);
    }

    public static Snackbar showErrorSnackBar(@NonNull View hostView, @StringRes int textResId, int duration) {
        // Inflating with a null parent means the layout's root layout_* attributes are not
        // applied.
        View errorSnackBarView = View.inflate(hostView.getContext(), R.layout.view_snackbar_error, null);
        return createSnackBar(hostView, errorSnackBarView, textResId, duration);
    }

    public static Snackbar showActionSnackBar(@NonNull View hostView, @StringRes int textResId, @StringRes int actionTextResId, View.OnClickListener actionClickListener, int duration) {
        View actionSnackBarView = View.inflate(hostView.getContext(), R.layout.view_snackbar_action, null);

        TextView actionTextView = actionSnackBarView.findViewById(R.id.action);
        actionTextView.setText(actionTextResId);
        actionTextView.setTypeface(SkyHelper.getEuclidAllCapsFont(hostView.getContext()));
        InstrumentationCallbacks.setOnClickListenerCalled(actionTextView, actionClickListener);

        return createSnackBar(hostView, actionSnackBarView, textResId, duration);
    }

    private static Snackbar createSnackBar(@NonNull View hostView, View contentSnackBarView, @StringRes int textResId, int duration) {
        // The bar is made with the real message, so the stock text view still holds it if the
        // custom content cannot be swapped in.
        Snackbar snackBar = Snackbar.make(hostView, textResId, duration);
        Snackbar.SnackbarLayout snackBarView = (Snackbar.SnackbarLayout)snackBar.getView();

        // click on layout should discard it
        InstrumentationCallbacks.setOnClickListenerCalled(snackBarView, v -> dismissSnackBar(snackBar, v));
        // Looks up the material library's own message view; if it is missing, the custom content
        // is never attached.
        View originTextView = snackBarView.findViewById(R.id.snackbar_text);
        if (originTextView != null) {
            // hide default text view (we'll replace it)
            originTextView.setVisibility(View.INVISIBLE);
            // remove potential paddings
            snackBarView.setPadding(0, 0, 0, 0);
            // extract text view from content view
            TextView textView =  contentSnackBarView.findViewById(R.id.text);
            // set text
            textView.setText(textResId);
            // The content layout must contain a TextView with id text, or this line throws a
            // NullPointerException.
            textView.setTypeface(SkyHelper.getEuclidAllCapsFont(hostView.getContext()));
            // add content view
            snackBarView.addView(contentSnackBarView);
        } else {
            // In this branch the bar still shows, but with its default look and the stock text.
            Log.e("UICommons", "Could not find original text view inside snackbar");
        }
        // Shown before returning, so callers get a visible bar and can keep the reference to
        // dismiss it early.
        snackBar.show();

        return snackBar;
    }

    private static void dismissSnackBar(Snackbar snackBar, View view) {
        snackBar.dismiss();
    }

    public static void displaySoftKeyboard(Context context, EditText editText, boolean isVisible) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isVisible) {
            // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline.
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Hiding uses the field's window token, so the field must be attached to a window.
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
