/*
 * Shows one broadcast event as a cell. swapOutData binds an Event and uses the synchronised clock
 * to set canWatch, which is true while the event is running. canWatch then picks the label
 * colours, whether the running-time bar shows, and whether tapping the date or title starts
 * playback. Once called, updateRunningTime re-queues itself through RefreshHandler every minute.
 * The alert button opens a dialog with 5, 15 and 60 minute reminder options; picking one sets or
 * removes a stored alert and then refreshes the cell's alert button. applyTint reads each button's
 * selected state, so selection must be set before tinting.
 */
package nz.co.solrovik.skyconrad.views.home;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.main.AlarmReceiver;
import nz.co.solrovik.skyconrad.managers.MPXFeedManager;
import nz.co.solrovik.skyconrad.managers.SCAManager;
import nz.co.solrovik.skyconrad.managers.SkyConfigManager;
import nz.co.solrovik.skyconrad.managers.SkyMasterManager;
import nz.co.solrovik.skyconrad.managers.SkyNotificationManager;
import nz.co.solrovik.skyconrad.model.Channel;
import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.model.PrecalculatedEventData;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.SkyHelper;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.utils.VODUtils;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;
import nz.co.solrovik.skyconrad.video.LiveVideoActivity;
import nz.co.solrovik.skyconrad.views.TintedImageView;

/**
 * Subclasses can supply another layout through getLayoutResId. That layout needs every id that
 * setup and swapOutData look up, because the found views are used without null checks.
 */
public class HomeEventCellView extends RelativeLayout implements TintedImageView.TintedImageViewCallback {

    public LinearLayout container;

    public TextView startedAtLabel;
    TextView dateLabel;
    TextView titleLabel;
    private TextView ratingLabel;
    private TextView synopsisLabel;
    private TextView startTimeLabel;
    private TextView endTimeLabel;
    protected ImageView infoButton;
    private ImageView recordButton;
    private ImageView alertButton;
    public View buttonContainer;
    public RelativeLayout runningTimeBarContainer;
    private ProgressBar runningTimeBar;
    private RelativeLayout loadingOverlay;
    /**
     * True when the bound event has started and not yet ended, or when Utils.isFakeEvent accepts
     * it. updateStateColors and onWatchClick both read it, so swapOutData sets it before calling
     * either.
     */
    protected boolean canWatch;
    protected Event event;
    private RefreshHandler refreshHandler;
    protected View.OnClickListener watchClickListener;
    private Context context;
    /**
     * Set by swapOutData and read by showRunningTimeLabels. That reader only runs when canWatch is
     * true, which first happens inside a bind, so the field is never read while null.
     */
    private PrecalculatedEventData precalculatedData;


    /**
     * Called when the shared tint colour changes. It rebuilds the label colour lists and re-tints
     * the buttons, because both embed the colour current at the time they were made.
     */
    @Override
    public void colorChanged() {
        updateStateColors();
        updateButtonTints();
    }

    /**
     * Created in setup with the no-argument Handler constructor, so it delivers messages on the
     * looper of the thread that built the cell. It holds the cell only weakly, so a queued message
     * does not keep a discarded cell alive.
     */
    static class RefreshHandler extends Handler {

        private WeakReference<HomeEventCellView> cellRef;

        RefreshHandler(WeakReference<HomeEventCellView> cell) {
            this.cellRef = cell;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (cellRef.get() != null) {
                // Each message runs updateRunningTime, which queues the next message. One message
                // therefore keeps a one-minute refresh loop going.
                cellRef.get().updateRunningTime();
            }
        }
    }

    public HomeEventCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    public HomeEventCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public HomeEventCellView(Context context) {
        super(context);
        setup(context);
    }

    /**
     * Shared by all three constructors. It inflates the layout into this view, caches the child
     * views, applies fonts and default colours, builds the progress drawable and wires the button
     * listeners.
     */
    void setup(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getLayoutResId is called from the constructor, so a subclass override runs before that
        // subclass's own fields are initialised.
        inflater.inflate(this.getLayoutResId(), this, true);

        this.context = context;
        this.container = this.findViewById(R.id.container);
        this.startedAtLabel = findViewById(R.id.startedAtLabel);
        this.dateLabel = findViewById(R.id.dateLabel);
        this.titleLabel = findViewById(R.id.titleLabel);
        this.ratingLabel = findViewById(R.id.ratingLabel);
        this.synopsisLabel = findViewById(R.id.synopsisLabel);
        this.startTimeLabel = findViewById(R.id.startTimeLabel);
        this.endTimeLabel = findViewById(R.id.endTimeLabel);
        this.buttonContainer = findViewById(R.id.buttonContainer);
        this.recordButton = findViewById(R.id.recordButton);
        this.alertButton = findViewById(R.id.alertButton);
        this.infoButton = findViewById(R.id.infoButton);
        ImageView shareButton = findViewById(R.id.shareButton);
        this.runningTimeBarContainer = findViewById(R.id.timeBarContainer);
        this.runningTimeBar = findViewById(R.id.runningTimeBar);

        Typeface euclidFont = SkyHelper.getEuclidFont(this.context);
        dateLabel.setTypeface(euclidFont);
        titleLabel.setTypeface(euclidFont);
        startedAtLabel.setTypeface(euclidFont);
        startTimeLabel.setTypeface(euclidFont);
        endTimeLabel.setTypeface(euclidFont);

        Typeface graphikFont = SkyHelper.getGraphikFont(this.context);
        synopsisLabel.setTypeface(graphikFont);

        // set default colours
        startedAtLabel.setTextColor(getResources().getColor(R.color.started_label_grey));
        startTimeLabel.setTextColor(Color.WHITE);
        endTimeLabel.setTextColor(Color.WHITE);
        synopsisLabel.setTextColor(getResources().getColor(R.color.event_synopsis_label_grey));

        // set the defaults (will be updated later)
        startedAtLabel.setVisibility(View.VISIBLE);
        runningTimeBarContainer.setVisibility(View.VISIBLE);

        // The bar's drawable has two layers: a grey background, then a white fill wrapped in a
        // left-anchored horizontal ClipDrawable. The clip shows a share of the white layer in
        // proportion to the bar's level, so the white part grows from the left as progress rises.
        GradientDrawable cornerColour = new GradientDrawable();
        cornerColour.setColor(Color.WHITE);
        ClipDrawable progressDrawable = new ClipDrawable(cornerColour, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setColor(getResources().getColor(R.color.progress_background_grey));
        Drawable[] progressLayerDrawable = new Drawable[2];
        progressLayerDrawable[0] = backgroundDrawable;
        progressLayerDrawable[1] = progressDrawable;
        LayerDrawable layerDrawable = new LayerDrawable(progressLayerDrawable);
        runningTimeBar.setProgressDrawable(layerDrawable);

        this.loadingOverlay = this.findViewById(R.id.cellLoadingFlood);
        // Starts every button unselected, so the first applyTint calls clear any colour filter.
        this.clearButtonSelection();

        this.recordButton.setOnClickListener((View view) -> {
            onRecordClick(view);
        });
        this.infoButton.setOnClickListener((View view) -> {
            onInfoClick(view);
        });
        shareButton.setOnClickListener((View view) -> {
            onShareClick(view);
        });

        // Stored rather than attached here, because swapOutData attaches it to the date and title
        // labels on every bind. The field is protected, so subclasses can reuse it.
        this.watchClickListener = (View view) -> {
            onWatchClick(context, view);
        };

        this.refreshHandler = new RefreshHandler(new WeakReference<>(this));
    }

    private void onRecordClick(View view) {
        Event baseEvent = this.event;
        Context context = this.getContext();
        // Subscription is checked first. If the user is not subscribed to the event's channel, a
        // message is shown and nothing is recorded.
        boolean isSubscribed = SkyConfigManager.isSubscribedToEventChannel(baseEvent.channel, SkyEPGApplication.getApplication());
        if (!isSubscribed) {
            VODUtils.showSubscriptionMessageToUser(getContext());
            return;
        }

        // Events with a seriesId get the series dialog; all others go straight to a single-event
        // record request. Both receive loadingOverlay to show while the request runs.
        if (baseEvent.seriesId != null) {
            SCAManager.getInstance().showSeriesRecordDialog(context, baseEvent, loadingOverlay);
        } else {
            SCAManager.getInstance().recordEventRequest(context, baseEvent, false, loadingOverlay);
        }
    }

    private void onInfoClick(View view) {
        // Toggles on the label's current visibility, so the synopsis view itself is the only
        // record of whether it is open.
        if (this.synopsisLabel.getVisibility() != View.VISIBLE) {
            this.showSynopsis();
        } else {
            this.hideSynopsis();
        }
    }

    private void onShareClick(View view) {
        this.share();
    }

    private void onWatchClick(Context context, View view) {
        // Does nothing unless canWatch is true. Playback is also skipped when
        // informUserIfCannotPlayEvent returns false.
        if (this.canWatch) {
            if (SCAManager.informUserIfCannotPlayEvent(context, this.event)) {
                // The channel is looked up only for its name, which is logged and sent with the
                // tracking event before the player activity is pushed.
                Channel channel = SkyMasterManager.getInstance(this.getContext()).mDatabaseManager.getChannelForId(event.channel);
                Log.d("HomeEventCellView: ","   Channel:" + channel.name);
                SkyEPGApplication.getApplication().trackEvent("Channel","Tap",channel.name);
                LiveVideoActivity.push(context, this.event);
            }

        }
    }

    private void onAlertClick(View view) {
        Log.d("AlarmAlert", "in onAlertClick");
        showReminderDialog(this.getContext());
        updateAlertButtonState();
    }

    /**
     * Enables the alert button only when the event starts at least 5 minutes from the synchronised
     * now. Example: a start 299 s away gives 299000 ms, and 299000 / 1000 / 60 truncates to 4, so
     * the button is dimmed and loses its listener. An event that has already started gives a
     * negative value and is dimmed the same way.
     */
    private void updateAlertButtonState() {
        Calendar cal = SkyMasterManager.getSynchronisedDateTime();
        Calendar eventCal = Calendar.getInstance();
        eventCal.setTimeInMillis(this.event.start * 1000L);
        long diff = eventCal.getTimeInMillis() - cal.getTimeInMillis();
        long minsFromNow = diff / 1000 / 60;
        Log.d("AlarmAlert", "in updateAlertButtonState" + minsFromNow);

        if (minsFromNow < 5) {
            this.alertButton.setAlpha(0.5f);
            this.alertButton.setOnClickListener(null);
            this.alertButton.setSelected(false);
        } else {
            this.alertButton.setAlpha(1.0f);
            this.alertButton.setOnClickListener((View v) -> {
                onAlertClick(v);
            });
            // The button shows as selected if a stored alert exists for any of the three offsets
            // the dialog offers.
            if (SkySharedPrefData.alertExists(getContext(), event.id, 5) || SkySharedPrefData.alertExists(getContext(), event.id, 15) || SkySharedPrefData.alertExists(getContext(), event.id, 60)) {
                this.alertButton.setSelected(true);
            } else {
                this.alertButton.setSelected(false);
            }
        }
        // Runs after selection is set in both branches, because applyTint chooses the filter from
        // the selected state.
        applyTint(this.alertButton);
    }

    public Event getEvent() {
        return this.event;
    }

    private void share() {
        Utils.share(this.context, this.event);
    }

    private void clearButtonSelection() {
        this.recordButton.setSelected(false);
        this.infoButton.setSelected(false);
        this.alertButton.setSelected(false);
    }

    private void updateButtonTints() {
        this.applyTint(this.recordButton);
        this.applyTint(this.infoButton);
        this.applyTint(this.alertButton);
    }

    private void applyTint(ImageView imageView) {
        // Selected views get the current tint colour as a colour filter; unselected views have any
        // filter removed.
        if(imageView.isSelected())
            imageView.setColorFilter(TintedImageView.getCurrentTintColor());
        else
            imageView.clearColorFilter();
    }

    /**
     * Rebinds this cell to a new event. Adapters reuse cells, so every label, colour, listener and
     * button state is reset here rather than left over from the previous event.
     */
    public void swapOutData(Event data) {
        this.event = data;

        // Seconds since the epoch from the synchronised clock, to match the units of event.start
        // and event.end.
        long today = SkyMasterManager.getSynchronisedDateTime().getTimeInMillis() / 1000L;

        // show main container
        this.container.setVisibility(View.VISIBLE);

        // set the labels
        precalculatedData = PrecalculatedEventData.getPrecalculatedDataForEvent(this.event);

        // The rating is drawn inside the title, three small-size steps down after a space, and
        // every '-' in it is replaced with the R.string.nbhyphen resource. ratingLabel is
        // therefore emptied below.
        String ratingString = precalculatedData.formattedRatingString.replaceAll("-", this.getContext().getString(R.string.nbhyphen));

        //noinspection deprecation
        this.titleLabel.setText(Html.fromHtml(precalculatedData.formattedTitleString + "&nbsp<small><small><small>" + ratingString + "</small></small></small>"));

        this.ratingLabel.setText("");

        // Example: now = 10000 and start = 9700 give secondDiff 300 and minuteDiff 5. With a 1800
        // s duration the label reads STARTED 5 MINUTES AGO. minuteDiff 1 drops the S. A start
        // still in the future gives secondDiff ≤ 0 and hides the label.
        int secondDiff = (int) (today - event.start);
        // Minutes difference from 0.0
        int minuteDiff = (int) (secondDiff / 60.0);

        // Checked before the end-time test, so in its first 59 seconds any started event reads
        // STARTED JUST NOW and is watchable, even one whose end is not after its start.
        if (secondDiff > 0 && minuteDiff == 0) {
            this.startedAtLabel.setText("STARTED JUST NOW");
            this.startedAtLabel.setVisibility(View.VISIBLE);
            this.canWatch = true;
        } else if (secondDiff > 0 && secondDiff < this.event.end
                - this.event.start) {
            String plural = minuteDiff > 1 ? "S" : "";
            this.startedAtLabel.setText(String.format(
                    "STARTED %s MINUTE%s AGO", minuteDiff + "", plural));
            this.startedAtLabel.setVisibility(View.VISIBLE);
            this.canWatch = true;
        } else {
            this.startedAtLabel.setVisibility(View.INVISIBLE);
            this.canWatch = false;
        }

        // everything is watchable on fake.
        if (Utils.isFakeEvent(this.getContext(), this.event)) {
            this.canWatch = true;
        }

        this.dateLabel.setText(SCAManager.CTATextForEvent(this.getContext(),
                this.event, false));

        // update the colours of all labels
        this.updateStateColors();

        // hide the synopsis label
        this.hideSynopsis();

        // Reattached on every bind. The listener reads this.event and canWatch when tapped, so it
        // always acts on the current binding.
        this.dateLabel.setOnClickListener(this.watchClickListener);
        this.titleLabel.setOnClickListener(this.watchClickListener);

        this.updateAlertButtonState();

        // Selection comes from the stored recording flag, then the tint is applied to match it.
        recordButton.setSelected(SkySharedPrefData.isRecording(this.getContext(), event.id));
        applyTint(this.recordButton);
    }

    private void updateStateColors() {
        // When watchable, both labels get pressed and unpressed colours. The negated state
        // attribute matches any view that is not pressed. The date label's unpressed colour is the
        // tint captured now, which is why colorChanged calls this again.
        if (this.canWatch) {

            ColorStateList dateCSL = new ColorStateList(new int[][]{new int[]{
                    android.R.attr.state_pressed}, new int[]{-android.R.attr.state_pressed}}, new int[]{
                    Color.GRAY,
                    TintedImageView.getCurrentTintColor()
            });
            dateLabel.setTextColor(dateCSL);

            ColorStateList titleCSL = new ColorStateList(new int[][]{new int[]{
                    android.R.attr.state_pressed}, new int[]{-android.R.attr.state_pressed}}, new int[]{
                    Color.GRAY,
                    Color.WHITE
            });
            this.titleLabel.setTextColor(titleCSL);
            this.showRunningTimeLabels();
            // Starts or restarts the one-minute refresh loop whenever a watchable event is bound
            // or recoloured.
            this.updateRunningTime();
        } else {
            // Not watchable: fixed grey colours are used and the start/end times and bar are
            // removed from layout with GONE.
            this.dateLabel.setTextColor(getResources().getColor(R.color.event_date_label_grey));
            this.titleLabel.setTextColor(getResources().getColor(R.color.event_title_label_grey));
            this.hideRunningTimeLabels();
        }
    }

    /**
     * Fraction of the event elapsed, scaled to 0–100. Example: a 3600 s event, 900 s in, gives
     * 0.25, so 25. Before the start, or with zero duration, it stays 0; past the end it is capped
     * at 100. Each call replaces the queued repeat with one a minute later.
     */
    private void updateRunningTime() {
        long now = SkyMasterManager.getSynchronisedDateTime().getTimeInMillis() / 1000L;
        long duration = this.event.end - this.event.start;
        long progress = now - this.event.start;

        // start calculating the individual percentages.
        float indicatorPosition = 0.0f;
        if (duration > 0 && progress > 0)
            indicatorPosition = (float) (1.0 / (float) duration * progress);

        indicatorPosition = Math.min(1, indicatorPosition);
        this.runningTimeBar.setProgress((int) (indicatorPosition * 100));
        // Any pending tick is removed first, so at most one refresh is queued however often this
        // is called from binds, colour changes and the loop itself.
        this.refreshHandler.removeMessages(0);
        this.refreshHandler.sendEmptyMessageDelayed(0, 1000 * 60);
    }

    private void showRunningTimeLabels() {
        // Times come from the precalculated strings, lower-cased.
        this.startTimeLabel.setText(precalculatedData.formattedStartTimeString.toLowerCase());
        this.endTimeLabel.setText(precalculatedData.formattedEndTimeString.toLowerCase());
        this.startTimeLabel.setVisibility(View.VISIBLE);
        this.endTimeLabel.setVisibility(View.VISIBLE);
        this.runningTimeBarContainer.setVisibility(View.VISIBLE);
    }

    private void hideRunningTimeLabels() {
        this.startTimeLabel.setVisibility(View.GONE);
        this.endTimeLabel.setVisibility(View.GONE);
        this.runningTimeBarContainer.setVisibility(View.GONE);
    }

    private void showSynopsis() {
        this.synopsisLabel.setText(Utils.synopsisTextForEvent(this.getContext(), this.event));
        this.synopsisLabel.setVisibility(View.VISIBLE);
        this.infoButton.setSelected(true);
        this.applyTint(infoButton);
    }

    private void hideSynopsis() {
        // The text is cleared as well as hidden, and showSynopsis rebuilds it each time, so a
        // reused cell never shows another event's synopsis.
        this.synopsisLabel.setText("");
        this.synopsisLabel.setVisibility(View.GONE);
        this.infoButton.setSelected(false);
        this.applyTint(this.infoButton);
    }

    /**
     * Builds a fresh dialog on each tap. setupReminderOptions sets the blockers and icons from
     * stored alerts first, then each option gets its tap handler before the dialog is shown.
     */
    private void showReminderDialog(final Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.reminder_dialog);

        TextView alertTitle = dialog.findViewById(R.id.reminderTitle);
        TextView smallInfo = dialog.findViewById(R.id.smallInfo);
        TextView midInfo = dialog.findViewById(R.id.midInfo);
        TextView longInfo = dialog.findViewById(R.id.longInfo);

        //apply Graphik font to dialog
        Typeface appFont = SkyHelper.getGraphikFont(context);
        alertTitle.setTypeface(appFont);
        smallInfo.setTypeface(appFont);
        midInfo.setTypeface(appFont);
        longInfo.setTypeface(appFont);

        //image flippers
        ImageView smallF = dialog.findViewById(R.id.smallReminder);
        ImageView midF = dialog.findViewById(R.id.midReminder);
        ImageView longF = dialog.findViewById(R.id.longReminder);

        // Looks up the same image views and blockers again by id. This is the step that sets their
        // initial state.
        setupReminderOptions(dialog);

        // blockers to stop the user choosing reminders whose time has already passed
        RelativeLayout smallBlocker = dialog.findViewById(R.id.smallBlocker);
        RelativeLayout midBlocker = dialog.findViewById(R.id.midBlocker);
        RelativeLayout longBlocker = dialog.findViewById(R.id.longBlocker);

        // Each option is tied to its offset in minutes. The same 5, 15 and 60 values are checked
        // by updateAlertButtonState and mapped to tracking labels in onReminderTapped.
        bindReminderOption(smallF, smallBlocker, R.id.smallUnit, R.id.smallValue, 5, dialog);
        bindReminderOption(midF, midBlocker, R.id.midUnit, R.id.midValue, 15, dialog);
        bindReminderOption(longF, longBlocker, R.id.longUnit, R.id.longValue, 60, dialog);

        dialog.show();
    }

    private void setupReminderOptions(Dialog dialog) {
        //image flippers
        ImageView smallF = dialog.findViewById(R.id.smallReminder);
        ImageView midF = dialog.findViewById(R.id.midReminder);
        ImageView longF = dialog.findViewById(R.id.longReminder);

        // Minutes until the start, truncated toward zero. Example: 12 min 30 s ahead gives 12, so
        // the 5 option stays open while the 15 and 60 options are blocked.
        Calendar cal = SkyMasterManager.getSynchronisedDateTime();
        Calendar eventCal = Calendar.getInstance();
        eventCal.setTimeInMillis(this.event.start * 1000L);
        long diff = eventCal.getTimeInMillis() - cal.getTimeInMillis();
        long minsFromNow = diff / 1000 / 60;

        // blockers to stop the user choosing reminders whose time has already passed
        RelativeLayout smallBlocker = dialog.findViewById(R.id.smallBlocker);
        RelativeLayout midBlocker = dialog.findViewById(R.id.midBlocker);
        RelativeLayout longBlocker = dialog.findViewById(R.id.longBlocker);

        setReminderBlockerState(smallBlocker, minsFromNow, 5);
        setReminderBlockerState(midBlocker, minsFromNow, 15);
        setReminderBlockerState(longBlocker, minsFromNow, 60);

        // apply tint if user had previously selected this option
        updateReminderIcon(smallF, R.id.smallUnit, R.id.smallValue, 5, dialog);
        updateReminderIcon(midF, R.id.midUnit, R.id.midValue, 15, dialog);
        updateReminderIcon(longF, R.id.longUnit, R.id.longValue, 60, dialog);
    }

    /**
     * An option with a stored alert gets the tinted icon, tinted text and the selected state.
     * onReminderTapped reads that state to decide whether a tap sets or removes the alert.
     */
    private void updateReminderIcon(ImageView reminderView, int timeUnitView, int timeValueView, int mins, Dialog dialog) {
        TextView smallUnit = dialog.findViewById(timeUnitView);
        TextView smallValue = dialog.findViewById(timeValueView);
        if (SkySharedPrefData.alertExists(this.getContext(), this.event.id, mins)) {
            reminderView.setImageDrawable(TintedImageView.tintDrawableWithCurrentTintColor(this.getContext(), getResources().getDrawable(R.drawable.alert_circle_grey_tint)));
            smallUnit.setTextColor(TintedImageView.getCurrentTintColor());
            smallValue.setTextColor(TintedImageView.getCurrentTintColor());
            reminderView.setSelected(true);

        } else {
            reminderView.setImageDrawable(getResources().getDrawable(R.drawable.alert_circle_grey));
            smallUnit.setTextColor(Color.GRAY);
            smallValue.setTextColor(Color.GRAY);
        }
    }

    /**
     * The blocker is shown and clickable when fewer than reminderErrorMins minutes remain, and
     * invisible and not clickable otherwise. Example: 10 minutes ahead with 15 gives a shown
     * blocker; with 5 it gives a hidden one.
     */
    private void setReminderBlockerState(RelativeLayout reminderBlocker, long minsFromNow, int reminderErrorMins) {
        if (minsFromNow < reminderErrorMins) {
            reminderBlocker.setClickable(true);
            reminderBlocker.setAlpha(1.0f);
        } else {
            reminderBlocker.setClickable(false);
            reminderBlocker.setAlpha(0.0f);
        }
    }

    /**
     * The Euclid font on the unit and value labels is set here, after showReminderDialog has given
     * the other dialog labels Graphik. The tap handler captures this option's blocker, offset and
     * labels.
     */
    private void bindReminderOption(ImageView reminderImageView, RelativeLayout reminderBlocker, int reminderUnitId, int reminderValueId, int reminderMins, Dialog dialog) {
        TextView smallUnit = dialog.findViewById(reminderUnitId);
        TextView smallValue = dialog.findViewById(reminderValueId);

        Typeface appFont = SkyHelper.getEuclidFont(this.getContext());
        smallUnit.setTypeface(appFont);
        smallValue.setTypeface(appFont);

        reminderImageView.setOnClickListener((View v) -> {
            this.onReminderTapped(reminderBlocker, reminderMins, smallUnit, smallValue, v);
        });
    }

    private void onReminderTapped(RelativeLayout reminderBlocker, int reminderMins, TextView smallUnit, TextView smallValue, View v) {
        Context context = v.getContext();
        // The icon's selected state decides the action: unselected means set an alert, selected
        // means remove it.
        boolean alreadySelected = v.isSelected();
        final Intent intent = new Intent(context, AlarmReceiver.class);

        if (!alreadySelected) {
            Calendar cal = SkyMasterManager.getSynchronisedDateTime();
            Calendar eventCal = Calendar.getInstance();
            eventCal.setTimeInMillis(this.event.start * 1000L);
            long diff = eventCal.getTimeInMillis() - cal.getTimeInMillis();
            long minsFromNow = diff / 1000 / 60;
            // Time is measured again at tap, because the dialog may have stayed open while the
            // remaining minutes dropped below this option.
            this.setReminderBlockerState(reminderBlocker, minsFromNow, reminderMins);

            // A clickable blocker here means the option came into range, so nothing is stored and
            // the icon stays unselected.
            if (!reminderBlocker.isClickable()) {
                v.setSelected(true);
                ((ImageView) v).setImageDrawable(TintedImageView.tintDrawableWithCurrentTintColor(context, getResources().getDrawable(R.drawable.alert_circle_grey_tint)));

                smallUnit.setTextColor(TintedImageView.getCurrentTintColor());
                smallValue.setTextColor(TintedImageView.getCurrentTintColor());

                String thumbnail = MPXFeedManager.getInstance(this.getContext()).EPGImageUrlForChannelId(this.event.channel);
                String synopsis = Utils.synopsisTextForEvent(this.getContext(), this.event);
                Calendar calendar = SkyMasterManager.getSynchronisedDateTime();

                // Maps the offset to the label sent with the tracking event. Any other value would
                // be sent as an empty string.
                String whichReminder = "";
                Log.d("GTM","Reminder: " + reminderMins);
                if (reminderMins == 5)    {
                    whichReminder = "5 minutes";
                }
                if (reminderMins == 15)    {
                    whichReminder = "15 minutes";
                }
                if (reminderMins == 60)    {
                    whichReminder = "1 hour";
                }
                Log.d("GTM","Reminder: " + whichReminder);
                SkyEPGApplication.getApplication().trackEvent("Reminder","Tap",whichReminder);

                // The alert is stored with the channel image URL, the synopsis text, the current
                // synchronised time and an intent aimed at AlarmReceiver.
                SkyNotificationManager.setSkyAlert(context, this.event, reminderMins, thumbnail, synopsis, calendar, intent);

            }

        }
        else {

            // Removal is not time-checked, so an existing alert can be cancelled even after its
            // offset has passed.
            v.setSelected(false);

            ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.alert_circle_grey));

            smallUnit.setTextColor(Color.GRAY);
            smallValue.setTextColor(Color.GRAY);

            SkyNotificationManager.removeSkyAlert(context, this.event, reminderMins);

        }

        // Runs for every tap, so the cell's alert button re-reads the stored alerts and its tint
        // while the dialog is still open.
        this.updateAlertButtonState();
    }

    /**
     * Layout used by setup. Overrides must return a layout containing the same view ids.
     */
    int getLayoutResId() {
        return R.layout.cell_home_event;
    }



}
