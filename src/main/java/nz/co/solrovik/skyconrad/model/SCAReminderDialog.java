/*
 * Shows a modal card that lets the user set or cancel reminders for one event at 5, 15 or 60
 * minutes before it starts. The delegate supplies the event, server time and host layout; setup
 * inflates the card, centres it in a dimmed full-screen backdrop added to that layout, and fades
 * it in. Each option's blocker is shown and made clickable when too little time remains, and a tap
 * on an unblocked option schedules or removes an alert through SkyNotificationManager. Tapping the
 * backdrop fades out, empties the host layout and drops references, after which the dialog can't
 * be reused.
 */
package nz.co.solrovik.skyconrad.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import java.util.Calendar;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.main.AlarmReceiver;
import nz.co.solrovik.skyconrad.managers.MPXFeedManager;
import nz.co.solrovik.skyconrad.managers.SkyMasterManager;
import nz.co.solrovik.skyconrad.managers.SkyNotificationManager;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.SkyHelper;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;
import nz.co.solrovik.skyconrad.views.TintedImageView;

public class SCAReminderDialog extends RelativeLayout {
    private Event event;
    private String dialogTitle;
    private Typeface graphikFont;
    private Typeface euclidFont;
    private Context context;

    private ReminderDialogDelegate delegate;


    public SCAReminderDialog(Context context, ReminderDialogDelegate delegate) {
        super(context);

        // The delegate must be stored before setup, which asks it for the host layout, event and
        // server time straight away.
        this.delegate = delegate;

        setup(context);
    }


    private void setup(Context context) {
        final RelativeLayout floodView = delegate.getFloodView();
        final RelativeLayout fullscreenWrapper = new RelativeLayout(context);
        Log.d("AlarmAlert", "floodView is not null");

        fullscreenWrapper.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Alpha 180 of 255 gives a semi-transparent black backdrop behind the card.
        fullscreenWrapper.setBackgroundColor(Color.argb(180, 0, 0, 0));
        fullscreenWrapper.setId(102);
        // A tap on the backdrop closes the dialog.
        InstrumentationCallbacks.setOnClickListenerCalled(fullscreenWrapper,(View v) -> {
            this.dismissWithAnimation(floodView, fullscreenWrapper, v);
        });
        // This application context, not the constructor's context, is what later feed, synopsis
        // and delegate callbacks receive.
        this.context = delegate.getDelegateApplication();
        // Must be set before initReminderOptions, because updateReminderState reads this.event for
        // its stored-alert lookup.
        this.event = delegate.getEvent();

        // Inflating with this view as root attaches the layout's children here, which is why the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.reminder_dialog, this);

        TextView reminderTitle = findViewById(R.id.reminderTitle);
        TextView smallInfo = findViewById(R.id.smallInfo);
        TextView midInfo = findViewById(R.id.midInfo);
        TextView longInfo = findViewById(R.id.longInfo);

        graphikFont = SkyHelper.getGraphikFont(context);

        reminderTitle.setTypeface(graphikFont);
        smallInfo.setTypeface(graphikFont);
        midInfo.setTypeface(graphikFont);
        longInfo.setTypeface(graphikFont);

        // Fixes the card at 260 by 180 dp, converted to pixels, centred in the backdrop.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)Utils.getCertainDPI(context, 260), (int)Utils.getCertainDPI(context, 180));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.setLayoutParams(params);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.argb(255,240,240,240));
        drawable.setCornerRadius(Utils.getCertainDPI(context,10));
        this.setBackground(drawable);


        ImageView smallReminder = findViewById(R.id.smallReminder);
        ImageView midReminder = findViewById(R.id.midReminder);
        ImageView longReminder = findViewById(R.id.longReminder);

        // Sets blockers and selected states from stored alerts before the click listeners below
        // are attached.
        initReminderOptions();

        RelativeLayout smallBlocker = findViewById(R.id.smallBlocker);
        RelativeLayout midBlocker = findViewById(R.id.midBlocker);
        RelativeLayout longBlocker = findViewById(R.id.longBlocker);

        setupReminderOption(smallReminder, smallBlocker, R.id.smallUnit, R.id.smallValue, 5);
        setupReminderOption(midReminder, midBlocker, R.id.midUnit, R.id.midValue, 15);
        setupReminderOption(longReminder, longBlocker, R.id.longUnit, R.id.longValue,60);

        // The backdrop goes into the host layout and the card into the backdrop; the tag marks the
        // host as showing a dialog.
        floodView.addView(fullscreenWrapper);
        floodView.setTag("open");
        fullscreenWrapper.addView(this);

        // Fades the host layout in over 100 ms; the listener callbacks do nothing.
        final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(100);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        floodView.startAnimation(alphaAnimation);
    }

    /**
     * Reports the alert view hidden at once, then fades the backdrop out over 100 ms.
     */
    private void dismissWithAnimation(final RelativeLayout floodView, RelativeLayout fullscreenWrapper, View v) {
        this.delegate.setAlertViewVisible(false);
        final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(100);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removes every child of the host layout, not only this backdrop, then clears the
                // tag and the dialog's references.
                floodView.removeAllViews();
                floodView.setTag("");

                clearReferences();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fullscreenWrapper.startAnimation(alphaAnimation);
    }

    /**
     * Clears context, event, title and delegate but leaves the fonts; after this or
     * clearReferences the dialog can't be used, since click handling calls the delegate.
     */
    public void onDestroy() {
        this.context = null;
        this.event = null;
        this.dialogTitle = null;

        this.delegate = null;
    }

    /**
     * Gives the option's labels the Euclid font and wires its tap to onReminderClicked with that
     * option's blocker and minute offset.
     */
    private void setupReminderOption(ImageView reminderOption, RelativeLayout blocker, int unitId, int valueId, final int reminder) {
        final TextView unit = findViewById(unitId);
        final TextView value = findViewById(valueId);

        euclidFont = SkyHelper.getEuclidFont(this.getContext());
        unit.setTypeface(euclidFont);
        value.setTypeface(euclidFont);

        InstrumentationCallbacks.setOnClickListenerCalled(reminderOption, (View v) -> {
            onReminderClicked(blocker, reminder, unit, value, v);
        });
    }

    private void onReminderClicked(RelativeLayout blocker, int reminder, TextView unit, TextView value, View v) {
        Context ctx = v.getContext();

        // An unselected option rechecks whether its offset is still reachable before scheduling; a
        // selected one is simply cancelled.
        if (!v.isSelected()) {
            Calendar todaysDateTime = this.delegate.getServerTime();
            Calendar startOrEndDateTime = Calendar.getInstance();
            startOrEndDateTime.setTimeInMillis((long) this.event.start * 1000);
            // Minutes are truncated: a start 14 min 59 s away gives 14, so the 15-minute option's
            // blocker is shown.
            setBlockerEnabled(blocker, (startOrEndDateTime.getTimeInMillis() - todaysDateTime.getTimeInMillis()) / 1000 / 60, reminder);

            // A shown blocker means the offset has already passed; the option then stays
            // unselected and nothing is scheduled.
            if (!blocker.isClickable()) {
                v.setSelected(true);
                ((ImageView) v).setImageDrawable(TintedImageView.tintDrawableWithCurrentTintColor(ctx, this.getResources().getDrawable(R.drawable.alert_circle_grey_tint)));
                unit.setTextColor(TintedImageView.getCurrentTintColor());
                value.setTextColor(TintedImageView.getCurrentTintColor());

                String imageUrl = MPXFeedManager.getInstance(context).EPGImageUrlForChannelId(this.event.channel);
                String synopsis = Utils.synopsisTextForEvent(context, this.event);
                SkyMasterManager.getInstance(context);
                Calendar calendar = SkyMasterManager.getSynchronisedDateTime();

                String logTag = "GTM";
                Log.d(logTag, "Reminder: " + reminder);
                String reminderType = "";
                // Maps the offset to an analytics label: 5 to "5 minutes", 15 to "15 minutes", 60
                // to "1 hour"; any other value leaves the label empty.
                if (reminder == 5) {
                    reminderType = "5 minutes";
                }
                if (reminder == 15) {
                    reminderType = "15 minutes";
                }
                if (reminder == 60) {
                    reminderType = "1 hour";
                }
                Log.d(logTag, "Reminder: " + reminderType);
                SkyEPGApplication.getApplication().trackEvent("Reminder", "Tap", reminderType);

                Intent intent = new Intent(ctx, AlarmReceiver.class);
                // Schedules the alert with the event, offset, channel image URL, synopsis and
                // synchronised time, using an intent aimed at AlarmReceiver.
                SkyNotificationManager.setSkyAlert(ctx, this.event, reminder, imageUrl, synopsis, calendar, intent);
            }
        } else {
            v.setSelected(false);
            ((ImageView) v).setImageDrawable(this.getResources().getDrawable(R.drawable.alert_circle_grey));
            // 0xFF888888 is an opaque mid grey, the same colour updateReminderState gives options
            // with no stored alert.
            unit.setTextColor(0xFF888888);
            value.setTextColor(0xFF888888);

            // Cancelling does not consult the blocker, so an alert can be removed even after its
            // offset has passed.
            SkyNotificationManager.removeSkyAlert(ctx, this.event, reminder);
        }

        // Runs after every tap, including one that a blocker stopped from scheduling.
        this.delegate.updateAlertButtonState(this.context);
    }


    private void initReminderOptions() {
        Event event = this.delegate.getEvent();

        ImageView smallReminder = findViewById(R.id.smallReminder);
        ImageView midReminder = findViewById(R.id.midReminder);
        ImageView longReminder = findViewById(R.id.longReminder);

        Calendar todaysDateTime = delegate.getServerTime();
        Calendar startOrEndDateTime = Calendar.getInstance();
        startOrEndDateTime.setTimeInMillis((long) event.start * 1000);

        // Integer division from milliseconds to minutes; a negative value means the event has
        // already started, which blocks all three options.
        long minutesToStart = (startOrEndDateTime.getTimeInMillis() - todaysDateTime.getTimeInMillis()) / 1000 / 60;

        RelativeLayout smallBlocker = findViewById(R.id.smallBlocker);
        RelativeLayout midBlocker = findViewById(R.id.midBlocker);
        RelativeLayout longBlocker = findViewById(R.id.longBlocker);

        setBlockerEnabled(smallBlocker, minutesToStart, 5);
        setBlockerEnabled(midBlocker, minutesToStart, 15);
        setBlockerEnabled(longBlocker, minutesToStart, 60);

        updateReminderState(smallReminder, R.id.smallUnit, R.id.smallValue, 5);
        updateReminderState(midReminder, R.id.midUnit, R.id.midValue, 15);
        updateReminderState(longReminder, R.id.longUnit, R.id.longValue, 60);
    }

    /**
     * Marks the option selected only when an alert exists for this event id and offset; otherwise
     * it just applies the grey styling.
     */
    private void updateReminderState(ImageView reminderOption, int unitId, int valueId, int reminder) {
        TextView unit = findViewById(unitId);
        TextView value = findViewById(valueId);

        if (SkySharedPrefData.alertExists(getContext(), this.event.id, reminder)) {
            reminderOption.setImageDrawable(TintedImageView.tintDrawableWithCurrentTintColor(this.getContext(), this.getResources().getDrawable(R.drawable.alert_circle_grey_tint)));
            unit.setTextColor(TintedImageView.getCurrentTintColor());
            value.setTextColor(TintedImageView.getCurrentTintColor());
            reminderOption.setSelected(true);
        } else {
            reminderOption.setImageDrawable(this.getResources().getDrawable(R.drawable.alert_circle_grey));
            unit.setTextColor(0xFF888888);
            value.setTextColor(0xFF888888);
        }
    }

    /**
     * Shows the blocker, opaque and clickable, when fewer minutes remain than the offset: 10
     * minutes left blocks 15 and 60 but not 5, and exactly 15 left still allows 15.
     */
    private void setBlockerEnabled(RelativeLayout blocker, long minutesToStart, int minsToCompare) {
        if (minutesToStart < minsToCompare) {
            blocker.setClickable(true);
            blocker.setAlpha(1.0f);
        } else {
            blocker.setClickable(false);
            blocker.setAlpha(0.0f);
        }
    }

    private void clearReferences() {
        this.context = null;
        this.event = null;
        this.graphikFont = null;
        this.euclidFont = null;
        this.dialogTitle = null;

        this.delegate = null;
    }

    /**
     * Implemented by the caller: supplies the event, an application context, server time and the
     * layout to draw into, and receives button-state and visibility updates.
     */
    public interface ReminderDialogDelegate {
        Event getEvent();
        Context getDelegateApplication();
        Calendar getServerTime();
        RelativeLayout getFloodView();

        void updateAlertButtonState(Context context);
        void setAlertViewVisible(Boolean isVisible);
    }
}
