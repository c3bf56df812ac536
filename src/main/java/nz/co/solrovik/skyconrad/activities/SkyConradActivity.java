/*
 * Provides the shared base for the app's screens: each subclass gets a main-thread Handler, slide
 * animations on enter and exit, a tinted overscroll glow, helpers to show, retitle and hide a
 * loading dialog in a given layout, navigation to the VOD home, settings and login screens, and a
 * custom action bar with a back arrow. All loading-dialog work is posted through the handler, so
 * calls from any point in the lifecycle are applied in order on the main thread. Hiding runs
 * through a timed chain that ends in the onLoadingViewHidden hook. onDestroy clears the handler,
 * so later posts are dropped or need a new Handler.
 */
package nz.co.solrovik.skyconrad.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.google.android.material.navigation.NavigationView;

import nz.co.solrovik.androidutils.ui.DisposableAwareActivity;
import nz.co.solrovik.common.injection.component.ActivityComponent;
import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.registration.LoginActivity;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.NotificationCenter;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.views.SCALoadingDialog;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.vod.ui.home.NavigationTarget;
import nz.co.solrovik.vod.ui.home.VODHomeActivity;

public abstract class SkyConradActivity extends DisposableAwareActivity implements NotificationCenter.NotificationCenterObserver {
    /**
     * Created with the no-argument constructor in onCreate, so it posts to the main thread's
     * Looper; it is null after onDestroy.
     */
    public Handler handler;

    public boolean enableBackButton = true;
    protected NavigationView navigationView;

    protected int transitionCount;
    public View customActionBar;
    /**
     * True only between onStart and onStop.
     */
    protected boolean started;
    private ActivityComponent activityComponent;

    @Override
    public void onResume() {
        final FrameLayout androidContent;
        final View addedView;

        // A full-size clickable view laid over the content for 100 ms after each resume takes any
        // touches in that window, so the views below don't receive them. This relies on handler
        // having been created in onCreate.
        addedView = new View(this);
        addedView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addedView.setClickable(true);
        androidContent = findViewById(android.R.id.content);

        if (androidContent != null) {
            androidContent.addView(addedView);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    androidContent.removeView(addedView);
                }
            }, 100);
        }

        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        started = false;
        handler = new Handler();

        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
        // getIdentifier returns 0 if the platform has no such drawable; getDrawable then throws,
        // and the catch leaves d null so the tint is skipped.
        int scrollEdgeID = this.getResources().getIdentifier("overscroll_glow", "drawable", "android");
        Drawable d = null;

        try {
            d = this.getResources().getDrawable(scrollEdgeID);
        } catch (Exception e) {
            d = null;
        }

        if (d != null) {
            // SRC_ATOP recolours the glow's opaque pixels with the current app tint and keeps its
            // alpha shape.
            d.setColorFilter(TintedImageView.getCurrentTintColor(), PorterDuff.Mode.SRC_ATOP);
        }
    }

    // Start show loading dialog (optional dialog text override)
    //--------------------------------------------------------------------------

    protected void showLoadingViewForResource(RelativeLayout layout, @StringRes int dialogTextResource) {
        this.showLoadingView(layout, getString(dialogTextResource));
    }

    private void showLoadingDialog(RelativeLayout layout, String dialogText) {
        SCALoadingDialog.ShowInView(this, layout, dialogText);
    }

    public void showLoadingView(RelativeLayout layout, String dialogText) {
        // Posting rather than showing directly makes the dialog appear on the main thread, after
        // any work already queued.
        handler.post(() -> showLoadingDialog(layout, dialogText));
    }

    //--------------------------------------------------------------------------

    // Start hide loading dialog
    //--------------------------------------------------------------------------

    public void hideLoadingView(RelativeLayout layout) {
        // After onDestroy the handler is null and the hide request is dropped.
        if (handler != null) {
            handler.post(() -> hideLoadingDialog(layout));
        }
    }

    private void hideLoadingDialog(RelativeLayout layout) {
        SCALoadingDialog.HideFromView(this, layout);
        // The hook waits for the hide animation's duration, read from resources, before it runs.
        handler.postDelayed(() -> notifyLoadingViewHidden(layout), getResources().getInteger(R.integer.hide_dialog_animation_duration));
    }

    private void notifyLoadingViewHidden(RelativeLayout layout) {
        // The dialog is looked up in SCALoadingDialog's shared map, keyed by layout; if the layout
        // has no entry, onLoadingViewHidden is not called.
        SCALoadingDialog.LoadingHolder h = SCALoadingDialog.viewsWithLoadingViews.get(layout);
        if (h != null) {
            String text = h.dialog.currentText;
            Log.d("RegisterUer", "IN hideLoadingView");
            onLoadingViewHidden(text);
        }
    }

    protected void changeLoadingTextForResource(RelativeLayout layout, @StringRes int dialogTextResource, boolean hide) {
        this.changeLoadingText(layout, getString(dialogTextResource), hide);
    }

    public void changeLoadingText(RelativeLayout layout, String dialogText, boolean hide) {
        // Unlike the show and hide paths, this recreates the handler if onDestroy has already
        // cleared it.
        if (this.handler == null) {
            this.handler = new Handler();
        }

        this.handler.post(() -> applyLoadingText(layout, dialogText, hide));
    }

    private void applyLoadingText(RelativeLayout layout, String dialogText, boolean hide) {
        SCALoadingDialog.ChangeDialogText(this, layout, dialogText, hide);
        // When the hide flag is set, the dialog is hidden 400 ms after the text change. The full
        // chain is: text change, then 400 ms, then hide, then the animation delay, then
        // onLoadingViewHidden.
        if (hide) {
            handler.postDelayed(() -> dismissLoadingView(layout), 400);
        }
    }

    private void dismissLoadingView(RelativeLayout layout) {
        // This goes through hideLoadingView again, which posts once more, so a hide after a text
        // change costs one extra handler hop.
        hideLoadingView(layout);
    }

    // Activity Lifecycle
    //--------------------------------------------------------------------------

    @Override
    public void onStart() {
        super.onStart();

        started = true;
    }

    @Override
    public void onStop() {
        started = false;
        super.onStop();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the back animations replace the default exit transition.
        overridePendingTransition(R.anim.anim_back_in, R.anim.anim_back_out);
    }

    @Override
    public void onDestroy() {
        // Passing null removes every pending callback and message, including delayed
        // loading-dialog steps, so none of them runs on the destroyed activity.
        handler.removeCallbacksAndMessages(null);
        handler = null;

        started = false;
        super.onDestroy();
    }

    // Navigation
    //--------------------------------------------------------------------------

    public void launchVODHomeScreen() {
        Log.v("SKYGO_EPG","This should always be called 1.");
        Intent intent = new Intent(this, VODHomeActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // CLEAR_TASK with NEW_TASK empties the current task, so VOD home becomes its root and Back
        // can't return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void launchVODSettingsScreen() {
        // The VOD settings are the settings screen of the VOD home.
        Intent intent = VODHomeActivity.getNavigationIntent(this, NavigationTarget.SETTINGS, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void launchLoginScreen() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void finishAndOpenVODHome(Activity _activityToFinish) {
        // The given activity is finished before VOD home is launched; the new task clears the
        // rest.
        _activityToFinish.finish();
        launchVODHomeScreen();
    }

    // Action Bar
    //--------------------------------------------------------------------------

    public void setActionBarCustomView() {
        // Get support action bar and set properties
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            // Inflate your custom action bar layout
            customActionBar = LayoutInflater.from(this).inflate(R.layout.custom_action_bar_generic, null);

            // Set the navigation bar view to the actionBar
            actionBar.setCustomView(customActionBar);
            // The view was inflated with no parent, so its height is forced to MATCH_PARENT once
            // it is in the action bar.
            customActionBar.getLayoutParams().height = ActionBar.LayoutParams.MATCH_PARENT;
        }
    }

    public void updateActionBar() {
        // Get support action bar and set properties
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // This reuses the custom view already set, for example by setActionBarCustomView; it
            // must contain titleTextView and backArrowImage.
            customActionBar = actionBar.getCustomView();
            customActionBar.getLayoutParams().height = ActionBar.LayoutParams.MATCH_PARENT;

            // Get the screen width in pixels
            Display defaultDisplay = getWindowManager().getDefaultDisplay();
            Point screenSize = new Point();

            defaultDisplay.getSize(screenSize);
            TextView titleTextView = customActionBar.findViewById(R.id.titleTextView);
            // The title comes from the activity's own title.
            titleTextView.setText(getTitle());

            ImageView backArrowImage = customActionBar.findViewById(R.id.backArrowImage);
            // Update back button with the correct colour
            backArrowImage.setImageDrawable(Utils.colorBackArrow(this));
            // The listener is set through the AppDynamics wrapper; a tap acts like the system Back
            // button.
            InstrumentationCallbacks.setOnClickListenerCalled(backArrowImage,
                v -> onBackArrowClicked(v));
        }
    }

    private void onBackArrowClicked(View _backArrow) {
        onBackPressed();
    }

    public void hideBackButton() {
        // customActionBar must already have been set by setActionBarCustomView or updateActionBar.
        // INVISIBLE keeps the arrow's space, so the title does not shift.
        ImageView backArrowImage = customActionBar.findViewById(R.id.backArrowImage);
        backArrowImage.setVisibility(View.INVISIBLE);
    }

    public ActivityComponent getActivityComponent() {
        if (activityComponent == null) {
            // Fetched once from the application and cached; the application context must be a
            // SkyEPGApplication or the cast fails.
            activityComponent = ((SkyEPGApplication) getApplicationContext()).getActivityComponent();
        }
        return activityComponent;
    }

    // Event Handlers
    //--------------------------------------------------------------------------

    protected void onLoadingViewHidden(String message) {
        // To be overridden by subclasses
    }
}
