/*
 * Shows a modal loading box over a given ViewGroup: a dark rounded panel with a message on the
 * left and a spinner of three stacked circles on the right. ShowInView wraps a new dialog in a
 * full-size dimmed overlay, adds it to the group and records both in the static
 * viewsWithLoadingViews map keyed by that group. ChangeDialogText and HideFromView look the group
 * up in the same map, so they only act after ShowInView has run for that group. Each dialog starts
 * its own Timer when it is built, which posts an animation step every 20 ms to a Handler.
 * HideFromView fades the overlay out and then calls releaseResources, which stops that loop; while
 * an overlay is present, the activity's enableBackButton is false.
 */
package nz.co.solrovik.skyconrad.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import nz.co.solrovik.skyconrad.activities.SkyConradActivity;
import nz.co.solrovik.skyconrad.utils.SkyHelper;
import nz.co.solrovik.skyconrad.utils.UICommons;

public class SCALoadingDialog extends RelativeLayout {
    private TextView messageView;
    private CircleView firstCircle;
    private CircleView secondCircle;
    private CircleView thirdCircle;
    private Timer animationTimer;
    private Handler handler;
    private RelativeLayout spinnerLayout;
    /**
     * Holds the text last set through ShowInView or ChangeDialogText, and is cleared to null on
     * release.
     */
    public String currentText;
    /**
     * Fill fraction of the circle that is currently growing; animateStep raises it by 0.02 per
     * tick and resets it to 0.02 once it passes 1.
     */
    private float progress = 0f;
    /**
     * True while secondCircle grows in the tint colour, false while thirdCircle grows in gray over
     * it.
     */
    private boolean firstPhase = true;
    /**
     * Holds at most one overlay per ViewGroup. Whichever static method runs first creates the map,
     * and the entry must be removed (HideFromView does so) before a fresh dialog can be shown in
     * that group.
     */
    public static HashMap<ViewGroup, LoadingHolder> viewsWithLoadingViews;

    /**
     * Pairs the dimming overlay added to the group with the dialog inside it, so HideFromView can
     * remove the first and release the second.
     */
    public static class LoadingHolder {
         RelativeLayout layout;
         public SCALoadingDialog dialog;
    }

    public SCALoadingDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    public SCALoadingDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public SCALoadingDialog(Context context) {
        super(context);
        setup(context);
    }

    /**
     * Called only from HideFromView after the fade-out. Nulling handler is what halts the
     * animation: the timer's run() returns once handler is null, and any step already posted exits
     * on the same check. The timer is also cancelled, which ends its thread.
     */
    private void releaseResources() {
        if (firstCircle != null) {
            firstCircle.cleanUp();
            firstCircle = null;
        }
        if (secondCircle != null) {
            secondCircle.cleanUp();
            secondCircle = null;
        }
        if (thirdCircle != null) {
            thirdCircle.cleanUp();
            thirdCircle = null;
        }
        if(handler != null) {
            handler.removeCallbacks(null);
        }
        handler = null;
        spinnerLayout = null;

        if(animationTimer != null) {
            animationTimer.cancel();
        }
        currentText = null;
    }

    /**
     * Builds the whole view tree in code. The panel is 210 x 100 dp and centred in its parent, the
     * spinner box is 68 dp square against the right edge, and the message is 150 dp wide and sits
     * to the left of the spinner. The spinner gets a generated id before the message's LEFT_OF
     * rule refers to it.
     */
    private void setup(Context context) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                UICommons.dpToPx(210),
                UICommons.dpToPx(100)
        );
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.setLayoutParams(params);

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.argb(0xbe, 0, 0, 0));
        shape.setCornerRadius(UICommons.dpToPx(10));
        this.setBackground(shape);

        int circleWidth = UICommons.dpToPx(68);
        spinnerLayout = new RelativeLayout(context);
        spinnerLayout.setId(View.generateViewId());
        RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(
                circleWidth,
                circleWidth
        );
        spinnerParams.setMargins(0, UICommons.dpToPx(10), 0, UICommons.dpToPx(-20));
        spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        spinnerParams.addRule(RelativeLayout.CENTER_VERTICAL);
        spinnerLayout.setLayoutParams(spinnerParams);
        this.addView(spinnerLayout);

        firstCircle = new CircleView(context);
        secondCircle = new CircleView(context);
        thirdCircle = new CircleView(context);
        firstCircle.overdraw= true;
        thirdCircle.overdraw= true;

        int smallCircleWidth = UICommons.dpToPx(35);
        RelativeLayout.LayoutParams circleParams = new RelativeLayout.LayoutParams(
                smallCircleWidth,
                smallCircleWidth
        );
        // All three circles share one params object, so they sit exactly on top of each other
        // inside the spinner box; child order then decides which one draws on top.
        circleParams.setMargins(UICommons.dpToPx(19) - 1, UICommons.dpToPx(19) - 1, 0, 0);
        firstCircle.setLayoutParams(circleParams);
        secondCircle.setLayoutParams(circleParams);
        thirdCircle.setLayoutParams(circleParams);

        spinnerLayout.addView(firstCircle);
        spinnerLayout.addView(secondCircle);
        spinnerLayout.addView(thirdCircle);

        messageView = new TextView(context);
        RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(
                UICommons.dpToPx(150),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        messageParams.addRule(RelativeLayout.CENTER_VERTICAL);
        messageParams.addRule(RelativeLayout.LEFT_OF, spinnerLayout.getId());
        messageParams.setMargins(UICommons.dpToPx(15), 0, 0, 0);
        messageView.setLayoutParams(messageParams);
        this.addView(messageView);

        messageView.setTextColor(Color.WHITE);
        Typeface tf = SkyHelper.getGraphikFont(context);
        messageView.setTypeface(tf);
        messageView.setTextSize(15);

        final int strokeWidth = UICommons.dpToPx(4);
        final int gray = Color.argb(0xff, 80, 80, 80);
        // The tint colour is read once here, so a dialog keeps the colour that was current when it
        // was built.
        final int tintColor = TintedImageView.getCurrentTintColor();

        // Start state: the first circle is full in gray as a backdrop, and the other two are at
        // zero.
        firstCircle.setProgress(1f, strokeWidth, gray);
        secondCircle.setProgress(0f, strokeWidth, tintColor);
        thirdCircle.setProgress(0f, strokeWidth, gray);
        firstPhase = true;
        progress = 0f;

        // The Handler binds to the constructing thread's looper, so each step posted from the
        // timer thread runs on that thread, where the views may be touched. The constructor
        // therefore needs a thread with a Looper, such as the UI thread.
        handler = new Handler();
        animationTimer = new Timer();
        animationTimer.schedule(new TimerTask() {
            private void animateStep(final int strokeWidth, final int tintColor, final int gray) {
                // Steps already queued when releaseResources runs land here with handler null and
                // stop before using the nulled spinnerLayout.
                if (handler == null || animationTimer == null) return;

                // Each 20 ms tick turns the spinner 5 degrees (250 degrees per second) and grows
                // the active circle by 0.02, so one phase lasts about 50 ticks, roughly one
                // second.
                spinnerLayout.setRotation(spinnerLayout.getRotation() + 5);
                progress += 0.02f;

                if (firstPhase) {
                    // When the tint circle passes full, it is snapped to exactly 1 so no gap is
                    // left from the last step. The gray third circle is then re-added, which makes
                    // it the last child so it draws over the tint circle. The shared code below
                    // resets that third circle to 0.02 in the same tick, so its old full ring
                    // never shows.
                    if (progress > 1f) {
                        firstPhase = false;
                        progress = 0.02f;
                        secondCircle.setProgress(1f, strokeWidth, tintColor);
                        spinnerLayout.removeView(thirdCircle);
                        spinnerLayout.addView(thirdCircle);
                    }
                } else {
                    // This is the mirror image: the gray circle is snapped full and the tint
                    // circle is brought to the top to grow again from 0.02. The result is an
                    // endless alternation of tint and gray sweeps over the rotating box.
                    if (progress > 1f) {
                        firstPhase = true;
                        progress = 0.02f;
                        thirdCircle.setProgress(1f, strokeWidth, gray);
                        spinnerLayout.removeView(secondCircle);
                        spinnerLayout.addView(secondCircle);
                    }
                }
                if (firstPhase) {
                    secondCircle.setProgress(progress, strokeWidth, tintColor);
                } else {
                    thirdCircle.setProgress(progress, strokeWidth, gray);
                }
            }

            @Override
            public void run() {
                // Runs on the Timer thread. handler is copied to a local so that a release
                // happening between the check and the post cannot cause a null dereference.
                final Handler h = handler;
                if (h == null) {
                    return;
                }
                h.post(() -> {
                    animateStep(strokeWidth, tintColor, gray);
                });
            }
        }, 0, 20);
    }

    /**
     * Dims the whole group with a clickable overlay so taps do not reach the views beneath,
     * disables the back button, and fades the overlay in over 300 ms. If the group already has a
     * dialog, only its text is replaced through ChangeDialogText with the spinner layout. In that
     * case the overlay built above is never added, but the back button is still disabled.
     */
    public static void ShowInView(final SkyConradActivity activity, final ViewGroup group, String text)
    {
        if (SCALoadingDialog.viewsWithLoadingViews == null) {
            SCALoadingDialog.viewsWithLoadingViews = new HashMap<>();
        }
        final RelativeLayout layout = new RelativeLayout(activity);

        layout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        ));
        layout.setBackgroundColor(Color.argb(100, 0, 0, 0));
        layout.setClickable(true);
        activity.enableBackButton = false;

        if (SCALoadingDialog.viewsWithLoadingViews.containsKey(group)) {
            SCALoadingDialog.ChangeDialogText(activity, group, text, false);
            return;
        }
        final SCALoadingDialog dialog = new SCALoadingDialog(activity);
        layout.addView(dialog);
        group.addView(layout);
        final AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(300);
        layout.startAnimation(anim);

        LoadingHolder holder = new LoadingHolder();
        holder.dialog = dialog;
        holder.layout = layout;

        dialog.messageView.setText(text);
        dialog.currentText = text;

        SCALoadingDialog.viewsWithLoadingViews.put(group, holder);
    }

    /**
     * Does nothing for a group with no entry. Otherwise it fades the overlay out over 300 ms, and
     * only when the fade ends does it remove the overlay, re-enable back, drop the map entry and
     * stop the dialog's animation. Until then the entry stays, so a ShowInView during the fade
     * only changes the old dialog's text, and that dialog disappears when the fade ends.
     */
    public static void HideFromView(final SkyConradActivity activity, final ViewGroup group)
    {
        if (SCALoadingDialog.viewsWithLoadingViews == null) {
            SCALoadingDialog.viewsWithLoadingViews = new HashMap<>();
        }

        LoadingHolder holder = SCALoadingDialog.viewsWithLoadingViews.get(group);
        if (holder != null) {
            final RelativeLayout layout = holder.layout;
            final SCALoadingDialog dialog = holder.dialog;

            final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(300);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    group.removeView(layout);
                    activity.enableBackButton = true;
                    SCALoadingDialog.viewsWithLoadingViews.remove(group);
                    dialog.releaseResources();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {

                }
            });
            layout.startAnimation(anim);
        }
    }

    /**
     * Replaces the message of the group's dialog, if there is one, and rebuilds the message layout
     * each time. Centred mode hides the spinner with GONE and centres the text across the panel.
     * The other mode shows the spinner again and places the text to its left, left-aligned with a
     * 15 dp margin. Both modes use MATCH_PARENT width rather than the 150 dp set in setup.
     */
    public static void ChangeDialogText(final SkyConradActivity activity, final ViewGroup group, String text, boolean isCentered)
    {
        if (SCALoadingDialog.viewsWithLoadingViews == null) {
            SCALoadingDialog.viewsWithLoadingViews = new HashMap<>();
        }
        LoadingHolder holder = SCALoadingDialog.viewsWithLoadingViews.get(group);
        if (holder != null) {
            holder.dialog.messageView.setText(text);
            holder.dialog.currentText = text;

            if (isCentered) {
                RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                messageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                holder.dialog.messageView.setLayoutParams(messageParams);
                holder.dialog.messageView.setGravity(Gravity.CENTER);
                holder.dialog.spinnerLayout.setVisibility(GONE);
            } else {
                RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                messageParams.addRule(RelativeLayout.CENTER_VERTICAL);
                messageParams.addRule(RelativeLayout.LEFT_OF, holder.dialog.spinnerLayout.getId());
                messageParams.setMargins(UICommons.dpToPx(15), 0, 0, 0);
                holder.dialog.messageView.setLayoutParams(messageParams);
                holder.dialog.messageView.setGravity(Gravity.LEFT);
                holder.dialog.spinnerLayout.setVisibility(VISIBLE);
            }
        }
    }
}
