/*
 * Shows one channel's schedule for today and the following seven days as one scrolling list, and
 * lets the user open an inline detail panel, record, set reminders and share from each row.
 * onCreate reads the channel from the intent, loadDayGroups sorts its events into eight per-day
 * lists each led by a header placeholder, and the anonymous adapter flattens those lists by
 * position through getEventAt. Tapping a row disables the list, places the detail fragment under
 * the row and slides lower rows down; hideEventDetail reverses each of those steps and
 * restoreListInteraction re-enables the list. The activity also acts as the reminder dialog's
 * delegate, handing it the selected event, the overlay view and the server time.
 */
package nz.co.solrovik.skyconrad.activities.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.SkyConradActivity;
import nz.co.solrovik.skyconrad.fragments.EPGDetailFragment;
import nz.co.solrovik.skyconrad.managers.MPXFeedManager;
import nz.co.solrovik.skyconrad.managers.SCAManager;
import nz.co.solrovik.skyconrad.managers.SkyConfigManager;
import nz.co.solrovik.skyconrad.managers.SkyMasterManager;
import nz.co.solrovik.skyconrad.model.Channel;
import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.model.SCAReminderDialog;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.SkyHelper;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.utils.VODUtils;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.skyconrad.views.events.TouchDisableListView;
import nz.co.solrovik.vod.auth.UserManager;

/**
 * UI state lives in the fields declared further down; eventExpanded, selectedEvent,
 * selectedItemView, detailOffset and movedViews are written when the detail panel opens and read
 * again when it closes, so the two paths must stay paired.
 */
public class SingleChannelActivity extends SkyConradActivity implements SCAReminderDialog.ReminderDialogDelegate {
    /**
     * Launches the screen for a channel, passing it as a serialized extra under "channel", which
     * onCreate reads back with getSerializableExtra; the request code is 0.
     */
    public static void push(Activity activity, Channel channel) {
        Intent intent = new Intent(activity, SingleChannelActivity.class);
        intent.putExtra("channel", channel);
        activity.startActivityForResult(intent, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so it closes an open reminder overlay
        // or detail panel before leaving the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes only the topmost layer: the reminder overlay first, then an expanded event
        // detail, and only then the activity itself.
        if (alertViewVisible) {
            setAlertViewVisible(false);

            // Fades the overlay out over 100 ms and clears its children only once the fade ends,
            // so the content stays on screen while it fades.
            AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
            alpha.setDuration(100);
            alpha.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    floodView.removeAllViews();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // floodView itself carries the loadingFlood id, and View.findViewById matches the view
            // it is called on, so this animates floodView.
            floodView.findViewById(R.id.loadingFlood).startAnimation(alpha);
        } else if (eventExpanded) {
            hideEventDetail();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // mainView is assigned in onCreate, which always runs before onStart, so it is set here.
        mainView.postInvalidate();
        setActionBarCustomView();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        updateActionBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order below matters: the channel must be read before loadDayGroups uses its id, and
        // eventsByDay must be filled before the adapter is attached because getCount walks it.
        setContentView(R.layout.activity_single_channel);

        Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        Log.d("Analytics", "Before Screen veiw event");
        SkyEPGApplication.getApplication().trackScreenView("Single Channel Screen");

        // alertViewVisible is a boxed Boolean, so it is set here before onBackPressed can unbox
        // it.
        alertViewVisible = false;

        euclidFont = SkyHelper.getEuclidFont(this);
        graphikFont = SkyHelper.getGraphikFont(this);
        tintColor = TintedImageView.getCurrentTintColor();
        channel = (Channel) getIntent().getSerializableExtra("channel");
        floodView = findViewById(R.id.loadingFlood);
        loadDayGroups();
        detailFragment = (EPGDetailFragment)getSupportFragmentManager().findFragmentById(R.id.eventFragment);
        // The panel starts INVISIBLE rather than GONE so it still takes part in layout and gets a
        // measured height before it is first shown.
        detailFragment.mView.setVisibility(View.INVISIBLE);
        detailFragment.hideButtons();
        // Each relayout of the detail view updates detailHeight, which showEventDetail uses to
        // place the panel and slideItemsBelow uses as the slide distance.
        detailFragment.mView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> captureCloakHeight(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        mainView = findViewById(R.id.mainView);
        channelIcon = findViewById(R.id.channelIcon);

        // The icon is loaded only when a non-empty image URL exists for the channel; otherwise
        // channelIcon keeps whatever the layout gives it.
        String thumbURL = MPXFeedManager.getInstance(getApplication()).homeScreenImageUrlForChannelId(channel.id);
        if (thumbURL != null && thumbURL.length() > 0) {
            loadChannelIcon(thumbURL);
        }

        TextView channelTitle = findViewById(R.id.channelTitle);
        channelTitle.setTypeface(euclidFont);
        channelTitle.setText(channel.name.toUpperCase());

        ImageView lockIcon = findViewById(R.id.lockIcon);
        // Three cases: signed in and subscribed hides the lock and gives the title even 10 dp
        // padding; signed in but not subscribed shows a tinted key icon; signed out hides the lock
        // as well.
        if (UserManager.getInstance(getApplication()).getUserData() != null) {
            if (SkyConfigManager.isSubscribedToEventChannel(channel.id, getApplication())) {
                lockIcon.setVisibility(View.INVISIBLE);
                channelTitle.setPadding((int) Utils.getCertainDPI(this, 10), 0, (int) Utils.getCertainDPI(this, 10), 0);
            } else {
                Drawable lock = getResources().getDrawable(R.drawable.key_epg);
                lock = TintedImageView.tintDrawableWithCurrentTintColor(this, lock);
                lockIcon.setImageDrawable(lock);
            }
        } else {
            lockIcon.setVisibility(View.INVISIBLE);
            channelTitle.setPadding((int) Utils.getCertainDPI(this, 10), 0, (int) Utils.getCertainDPI(this, 10), 0);
        }

        // Presents eventsByDay as one flat list; every day's list begins with a header
        // placeholder, so positions count headers and events alike. For example, if the first two
        // days hold 3 and 5 entries, getCount includes all eight headers and position 3 is the
        // second day's header.
        BaseAdapter eventListAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                int count = 0;
                for (ArrayList<Event> dayEvents : eventsByDay) {
                    count += dayEvents.size();
                }
                return count;
            }

            @Override
            public Object getItem(int position) {
                // Rows are looked up through getEventAt, not through getItem.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }

            // Header rows are recognised only by the placeholder id "dayHeader" that loadDayGroups
            // gives them; every other event is a normal row.
            @Override
            public int getItemViewType(int i) {
                Event event = getEventAt(i);
                if (event.id.equals("dayHeader")) {
                    return 0;
                }

                return 1;
            }

            // Ties every row's clickability to the list's enabled flag, so disabling the list
            // while the detail panel is open blocks row clicks too.
            @Override
            public boolean isEnabled(int position) {
                return programList.isEnabled();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                TextView timeText;
                RelativeLayout sideNowIndicator;
                TextView eventTitle;
                TextView ratingText;
                TintedImageView recordButton;
                TintedImageView timeImage;
                TintedImageView infoImage;
                TintedImageView shareImage;
                EventViewHolder holder;

                Event event = getEventAt(position);
                int viewType = getItemViewType(position);
                // Header rows are never recycled; a new layout is built each time, tagged with the
                // string "dayHeader" so the event branch can tell it apart from a reusable cell.
                if (viewType == 0) {
                    view = new RelativeLayout(SingleChannelActivity.this);

                    // The Today header is collapsed to 1 dp, so the list starts straight with
                    // today's events, while later days get a 50 dp labelled header.
                    if (event.title.equals("Today")) {
                        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) Utils.getCertainDPI(SingleChannelActivity.this, 1)));
                    } else {
                        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) Utils.getCertainDPI(SingleChannelActivity.this, 50)));
                    }

                    view.setTag("dayHeader");

                    ((RelativeLayout) view).setBackgroundColor(0xff000000);

                    TextView dayHeaderText = new TextView(SingleChannelActivity.this);
                    dayHeaderText.setPadding((int) Utils.getCertainDPI(SingleChannelActivity.this, 20), (int) Utils.getCertainDPI(SingleChannelActivity.this, 10), (int) Utils.getCertainDPI(SingleChannelActivity.this, 10), 0);
                    dayHeaderText.setText(event.title.toUpperCase());
                    dayHeaderText.setTextColor(0xffffffff);
                    dayHeaderText.setTextSize(24);
                    dayHeaderText.setTypeface(euclidFont);

                    ((RelativeLayout) view).setGravity(Gravity.CENTER_VERTICAL);
                    ((RelativeLayout) view).addView(dayHeaderText);
                } else if (viewType == 1) {
                    // A convertView is reused only if it is an event cell; header views carry the
                    // "dayHeader" string tag, while event cells carry an EventViewHolder, for
                    // which the equals check is false.
                    if (view == null || view.getTag().equals("dayHeader")) {
                        LayoutInflater inflater = getLayoutInflater();
                        view = inflater.inflate(R.layout.single_channel_cell, null);
                        // This string tag is replaced by the holder further down; the holder tag
                        // is what the reuse check and the cast below rely on.
                        view.setTag("event");

                        int currentOrientation = getResources().getConfiguration().orientation;
                        // Explicit row heights, 100 dp in portrait or on tablets and 70 dp
                        // otherwise, are what showEventDetail reads back through the layout params
                        // to find the row's bottom edge.
                        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT ||
                                Utils.isTablet(SingleChannelActivity.this)) {
                            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) Utils.getCertainDPI(SingleChannelActivity.this, 100)));
                        } else {
                            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) Utils.getCertainDPI(SingleChannelActivity.this, 70)));
                        }
                        view.setBackground(Utils.getListTintBackground());
                        timeText = view.findViewById(R.id.timeText);
                        timeText.setTypeface(euclidFont);
                        sideNowIndicator = view.findViewById(R.id.sideNowIndicator);
                        eventTitle = view.findViewById(R.id.eventTitle);
                        eventTitle.setTypeface(graphikFont);
                        ratingText = view.findViewById(R.id.ratingText);
                        ratingText.setTypeface(graphikFont);
                        Drawable recordDrawable = Utils.getRecordTintDrawable(SingleChannelActivity.this);
                        Drawable reminderDrawable = Utils.getAlertTintDrawable(SingleChannelActivity.this);
                        Drawable infoDrawable = Utils.getInfoTintDrawable(SingleChannelActivity.this);
                        Drawable shareDrawable = Utils.getShareTintDrawable(SingleChannelActivity.this);
                        recordButton = view.findViewById(R.id.recordButton);
                        recordButton.setImageDrawable(recordDrawable);
                        timeImage = view.findViewById(R.id.timeImage);
                        timeImage.setImageDrawable(reminderDrawable);
                        infoImage = view.findViewById(R.id.infoImage);
                        infoImage.setImageDrawable(infoDrawable);
                        shareImage = view.findViewById(R.id.shareImage);
                        shareImage.setImageDrawable(shareDrawable);
                        shareImage.setSelected(false);
                        infoImage.setSelected(false);
                        recordButton.setSelected(false);
                        timeImage.setSelected(false);

                        // Caches the child views so a recycled cell skips the findViewById
                        // lookups.
                        holder = new EventViewHolder();
                        holder.timeText = timeText;
                        holder.sideNowIndicator = sideNowIndicator;
                        holder.eventTitle = eventTitle;
                        holder.ratingText = ratingText;
                        holder.recordButton = recordButton;
                        holder.timeImage = timeImage;
                        holder.infoImage = infoImage;
                        holder.shareImage = shareImage;

                        view.setTag(holder);
                    }

                    // From here on every property is set on both branches of each condition,
                    // because a recycled cell keeps whatever state the previous event left on it.
                    holder = (EventViewHolder) view.getTag();
                    int eventTimestamp = event.start;
                    Calendar calendar = Calendar.getInstance();
                    // Event times are seconds since the epoch, so they are scaled to milliseconds;
                    // the long literal keeps the product from overflowing int.
                    calendar.setTimeInMillis(eventTimestamp * 1000L);

                    timeText = holder.timeText;
                    sideNowIndicator = holder.sideNowIndicator;
                    eventTitle = holder.eventTitle;
                    ratingText = holder.ratingText;
                    recordButton = holder.recordButton;
                    timeImage = holder.timeImage;
                    infoImage = holder.infoImage;
                    shareImage = holder.shareImage;

                    timeText.setText(SCAManager.CTATextForEvent(getApplication(), event, false));

                    // Compares with currentTime, which was fixed when the groups were loaded, so
                    // an event that had started by then is marked in the tint colour; the marking
                    // does not advance while the screen stays open.
                    if (calendar.getTimeInMillis() < currentTime.getTimeInMillis()) {
                        sideNowIndicator.setBackgroundColor(tintColor);
                        timeText.setTextColor(tintColor);
                    } else {
                        sideNowIndicator.setBackground(null);
                        timeText.setTextColor(0xff000000);
                    }

                    eventTitle.setText(event.title);

                    // A non-empty rating is shown inside parentheses; an empty one clears text
                    // left over from a reused cell. rating must not be null here.
                    if (event.rating.length() > 0) {
                        ratingText.setText("(" + event.rating + ")");
                    } else {
                        ratingText.setText("");
                    }

                    recordButton.setTag(event);
                    // The overlay is looked up again for every bound row and passed to the record
                    // calls along with the event.
                    RelativeLayout loadingFlood = findViewById(R.id.loadingFlood);
                    recordButton.setOnClickListener(recordView -> recordEventOrSeries(event, loadingFlood, recordView));

                    // The selected state comes from the stored recordings, so notifyDataSetChanged
                    // is enough to refresh it after recording.
                    recordButton.setSelected(SkySharedPrefData.isRecording(getApplication(), event.id));
                    infoImage.setSelected(false);

                    timeImage.setTag(event);
                    Calendar serverTime = getServerTime();
                    Calendar eventTime = Calendar.getInstance();
                    eventTime.setTimeInMillis(event.start * 1000L);
                    // Milliseconds are divided by 1000 and then by 60, so the value counts whole
                    // minutes, truncated toward zero. An event 299 seconds away gives 4 and
                    // disables the reminder; one exactly 300 seconds away gives 5 and keeps it
                    // enabled; events already started give zero or less. Fresh server time is used
                    // here, not currentTime.
                    long secondsUntilShow = (eventTime.getTimeInMillis() - serverTime.getTimeInMillis()) / 1000 / 60;
                    if (secondsUntilShow < 5) {
                        timeImage.setAlpha(0.5f);
                        timeImage.setClickable(false);
                        timeImage.setOnTouchListener(null);
                        timeImage.setSelected(false);
                        timeImage.allowPressAndSelect = false;
                        timeImage.setOnClickListener(null);
                    } else {
                        timeImage.allowPressAndSelect = true;
                        timeImage.setAlpha(1.0f);
                        timeImage.setClickable(true);
                        // The reminder icon shows as selected if an alert is stored for this event
                        // at any of the three offsets 5, 15 or 60.
                        if (!SkySharedPrefData.alertExists(SingleChannelActivity.this, event.id, 5) &&
                                !SkySharedPrefData.alertExists(SingleChannelActivity.this, event.id, 15) &&
                                !SkySharedPrefData.alertExists(SingleChannelActivity.this, event.id, 60)) {
                            timeImage.setSelected(false);
                        } else {
                            timeImage.setSelected(true);
                        }
                        // The listener reads the event back from the view tag set above, so the
                        // tag must be reassigned on each bind.
                        timeImage.setOnClickListener(timeView -> openReminderDialog(timeView));
                    }
                    shareImage.setTag(event);
                    shareImage.setOnClickListener(shareView -> shareEventClick(shareView));
                }

                return view;
            }

            // Recording is refused with a subscription message when the user is not subscribed to
            // the event's channel; events with a series id go through the series record dialog,
            // others straight to a record request.
            private void recordEventOrSeries(Event event, RelativeLayout loadingFlood, View view) {
                boolean hasSubscribedToChannel = SkyConfigManager.isSubscribedToEventChannel(event.channel, SkyEPGApplication.getApplication());
                if (!hasSubscribedToChannel) {
                    VODUtils.showSubscriptionMessageToUser(SingleChannelActivity.this);
                } else {
                    if (event.seriesId != null) {
                        SCAManager.getInstance().showSeriesRecordDialog(view.getContext(), event, loadingFlood);
                    } else {
                        SCAManager.getInstance().recordEventRequest(view.getContext(), event, false, loadingFlood);
                    }
                }
            }

            // Marks the overlay as open so onBackPressed closes it first; the dialog gets this
            // activity as both context and delegate and reads the event back through getEvent.
            private void openReminderDialog(View view) {
                selectedEvent = (Event) view.getTag();
                alertViewVisible = true;
                reminderDialog = new SCAReminderDialog(SingleChannelActivity.this, SingleChannelActivity.this);
            }

            private void shareEventClick(View view) {
                selectedEvent = (Event) view.getTag();
                shareEvent(view, selectedEvent);
            }
        };

        // programList is used again by onProgramItemClick, showEventDetail and the dismiss
        // handlers.
        programList = findViewById(R.id.programList);
        programList.setAdapter(eventListAdapter);
        programList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int number = firstVisibleItem;
                int group = 0;
                while (number >= eventsByDay.get(group).size()) {
                    number -= eventsByDay.get(group).size();
                    group++;
                }
            }
        });

        // Kept in a field because the listener is removed while the detail panel is open and
        // restoreListInteraction puts this same instance back.
        itemClickListener = (parent, clickedView, position, id) -> onProgramItemClick(parent, clickedView, position, id);
        programList.setOnItemClickListener(itemClickListener);

        setupDaySpinner();
    }

    /**
     * Only the new height is used; the layout bounds passed in are ignored.
     */
    private void captureCloakHeight(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        detailHeight = detailFragment.mView.getHeight();
    }

    /**
     * Header rows do nothing. For an event row the listener is removed and the list disabled
     * before anything else, so a second tap during the opening animation cannot start another
     * expansion; restoreListInteraction undoes both.
     */
    private void onProgramItemClick(AdapterView parent, View clickedView, int position, long id) {
        if (programList.getAdapter().getItemViewType(position) == 0) {
            return;
        }

        programList.setOnItemClickListener(null);
        programList.setEnabled(false);
        selectedEvent = getEventAt(position);
        // Saved for hideEventDetail, which finds the expand marker and info icon on this same row
        // when it closes.
        selectedItemView = clickedView;

        final ImageView infoExpandPoint = selectedItemView.findViewById(R.id.infoExpandPoint);
        // The marker starts 30 px lower and slides up to its resting place as it appears;
        // hideEventDetail plays the reverse.
        TranslateAnimation moveDown = new TranslateAnimation(0, 0, 30, 0);
        moveDown.setDuration(getResources().getInteger(R.integer.event_animations_duration));
        moveDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                infoExpandPoint.setVisibility(View.VISIBLE);
                ((ImageView) selectedItemView.findViewById(R.id.infoImage)).setSelected(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        infoExpandPoint.startAnimation(moveDown);
        detailFragment.animateCloakIn();
        showEventDetail(selectedEvent, position);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Maps a flat adapter position to its event by subtracting each day's size until the remainder
     * fits. With day sizes 3 and 5, position 4 leaves 1 in the second day and returns its entry at
     * index 1, the first real event after that day's header. position must be below the adapter
     * count, or the walk runs past the last day.
     */
    private Event getEventAt(int position) {
        int i = position;
        int day = 0;
        while (i >= eventsByDay.get(day).size()) {
            i -= eventsByDay.get(day).size();
            day++;
        }

        Event event = eventsByDay.get(day).get(i);
        return event;
    }

    private void shareEvent(View view, Event event) {
        Utils.share(SingleChannelActivity.this, event);
    }

    private void loadChannelIcon(String url) {
        Picasso.get().load(url).into(channelIcon);
    }

    private void setupDaySpinner() {
        String[] dayLabels = new String[this.dayLabels.size()];
        int i = 0;
        for (String label : this.dayLabels) {
            dayLabels[i] = label;
            i++;
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_textview, dayLabels);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_textview);
    }

    /**
     * Fills eventsByDay with eight day buckets, today plus seven, and dayLabels with their labels;
     * both must be ready before the adapter is attached.
     */
    private void loadDayGroups() {
        // The eight slots start as the same shared empty list, but the loop below replaces each
        // slot with its own list, so the shared one is never read.
        eventsByDay = new ArrayList<>(Collections.nCopies(8, new ArrayList<>()));
        dayLabels = new ArrayList<>();
        ArrayList<Calendar> dateLabels = new ArrayList<>();

        // Seconds and milliseconds are cleared so comparisons against currentTime work at
        // whole-minute precision.
        currentTime = SkyMasterManager.getSynchronisedDateTime();
        currentTime.set(Calendar.SECOND, 0);
        currentTime.set(Calendar.MILLISECOND, 0);
        // twoWeeksAgo ends up at midnight nine days after today and marks the end of the queried
        // range.
        Calendar twoWeeksAgo = (Calendar) currentTime.clone();
        twoWeeksAgo.set(Calendar.HOUR_OF_DAY, 0);
        twoWeeksAgo.set(Calendar.MINUTE, 0);
        twoWeeksAgo.set(Calendar.SECOND, 0);
        twoWeeksAgo.set(Calendar.MILLISECOND, 0);
        twoWeeksAgo.add(Calendar.DAY_OF_MONTH, 9);
        // nextWeek is midnight at the start of today and marks both the start of the query and the
        // first day bucket.
        Calendar nextWeek = (Calendar) currentTime.clone();
        nextWeek.set(Calendar.HOUR_OF_DAY, 0);
        nextWeek.set(Calendar.MINUTE, 0);
        nextWeek.set(Calendar.SECOND, 0);
        nextWeek.set(Calendar.MILLISECOND, 0);

        // Both bounds are passed in seconds since the epoch, cast to int.
        Event[] eventsFromRealmModel = Utils.getEventsFromRealmModel(channel.id, (int) (nextWeek.getTimeInMillis() / 1000), (int) (twoWeeksAgo.getTimeInMillis() / 1000));

        ArrayList<Event> channelEvents = new ArrayList<Event>(Arrays.asList(eventsFromRealmModel));
        // Whatever these helpers return, including anything added for gaps or for the start and
        // end of the range, is what gets bucketed below.
        channelEvents = Utils.addFakeEventsToFillGapsInArray(getApplication(), channelEvents, channel.id);

        channelEvents = Utils.addFakeEventsToStartAndEndOfArrayIfNeeded(getApplication(), channelEvents, (int) (twoWeeksAgo.getTimeInMillis() / 1000), channel.id);

        // Without an explicit locale, the full weekday name follows the device's default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE");

        for (int d = 0; d < 8; d++) {
            Calendar currentDay = (Calendar) nextWeek.clone();
            currentDay.add(Calendar.DATE, d);

            String dateLabel;
            // Day 0 is "Today", day 1 "Tomorrow", day 7 uses
            // Utils.consumptionResetDateStringFromDate, and days 2 to 6 the weekday name.
            if (d == 0) {
                dateLabel = "Today";
            } else if (d == 1) {
                dateLabel = "Tomorrow";
            } else if (d == 7) {
                dateLabel = Utils.consumptionResetDateStringFromDate(currentDay);
            } else {
                dateLabel = formatter.format(currentDay.getTime());
            }

            dayLabels.add(dateLabel);
            dateLabels.add(currentDay);
        }

        int i = 0;
        for (Calendar date : dateLabels) {
            Calendar nextDay = (Calendar) date.clone();
            nextDay.add(Calendar.DATE, 1);

            ArrayList<Event> dayEvents = new ArrayList<>();
            for (Event event : channelEvents) {
                // Today keeps any event still running at currentTime (end not before it) that
                // starts before tomorrow's midnight, so a show that began yesterday and is still
                // on appears, while events already over are dropped. Later days take events whose
                // start lies from that day's midnight up to, but not including, the next midnight.
                if (i == 0) {
                    if (event.end * 1000L >= currentTime.getTimeInMillis() && event.start * 1000L < nextDay.getTimeInMillis()) {
                        dayEvents.add(event);
                    }
                } else {
                    if (event.start * 1000L >= date.getTimeInMillis() && event.start * 1000L < nextDay.getTimeInMillis()) {
                        dayEvents.add(event);
                    }
                }
            }

            // Removing matched events shortens the list scanned for later days and keeps any event
            // from landing in two buckets. Events starting eight or more days after today match no
            // bucket and are left over.
            for (Event event : dayEvents) {
                channelEvents.remove(event);
            }

            // The placeholder at index 0 is what the adapter shows as the day's header; its id
            // "dayHeader" marks it and its title carries the day label.
            dayEvents.add(0, new Event("dayHeader", "", dayLabels.get(i), "", "", "", 0, 0, ""));
            eventsByDay.set(i, dayEvents);
            i++;
        }
    }

    @SuppressLint("NewApi")
    private void showEventDetail(Event event, int index) {
        detailFragment.setupWithEvent(event);

        eventExpanded = true;
        selectedEvent = event;

        // Only the currently laid-out children are searched, each matched to index through
        // getPositionForView.
        int visibleCount = programList.getChildCount();

        View selectedView = null;
        for (int i = 0; i < visibleCount; i++) {
            View child = programList.getChildAt(i);
            int position = programList.getPositionForView(child);

            if (position == index) {
                selectedView = child;
            }
        }

        if (selectedView == null) {
            // selected event not visible
            return;
        }

        ViewGroup.LayoutParams params = selectedView.getLayoutParams();
        int top = selectedView.getTop();

        // pos is the row's bottom edge in mainView coordinates, using the height from the layout
        // params that getView fixed.
        int pos = selectedView.getTop() + programList.getTop() + params.height;

        int difference = 0;
        // If the row's bottom is past mainView's height, the list is scrolled so the row's bottom
        // meets the list's bottom. Example: top 500, row height 100, list top 50, list height 550,
        // mainView height 580: pos 650 exceeds 580, difference is 50, the row moves to top 450 and
        // position becomes 600.
        if (pos > mainView.getHeight()) {
            difference = (top + params.height) - programList.getHeight();
            programList.setSelectionFromTop(index, top - difference);
        }

        int position = pos - difference;

        // A negative detailOffset means the panel would run past the bottom, so the whole list is
        // shifted up by that much and the panel placed that much higher. Continuing the example
        // with a 200 px panel: 580 - (200 + 600) is -220, so the list moves up 220 and the panel
        // top becomes 380.
        detailOffset = mainView.getHeight() - (detailHeight + position);

        if (detailOffset < 0) {
            position += detailOffset;
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, detailOffset);
            animation.setFillAfter(true);
            animation.setDuration(getResources().getInteger(R.integer.event_animations_duration));
            programList.startAnimation(animation);
        }

        // The dismiss handlers are installed only after the opening animation's duration, so a
        // touch during the animation does not close the panel.
        handler.postDelayed(() -> {
            enableDetailDismiss();
        }, getResources().getInteger(R.integer.event_animations_duration));

        setDetailTopMargin(position);
        slideItemsBelow(top);
    }

    private void setDetailTopMargin(int topMargin) {
        // The cast needs the detail view's parent to be a RelativeLayout; the top margin places it
        // and it is made visible in the same step.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) detailFragment.mView.getLayoutParams();
        params.setMargins(0, topMargin, 0, 0);
        detailFragment.mView.setLayoutParams(params);
        detailFragment.mView.setVisibility(View.VISIBLE);
    }

    /**
     * Rows slid down by slideItemsBelow, kept so restoreSlidItems can slide exactly those back.
     */
    private ArrayList<View> movedViews;
    /**
     * Latest measured height of the detail view, written by captureCloakHeight.
     */
    private int detailHeight;
    private TouchDisableListView programList;

    /**
     * Each visible row whose top is below position slides down by detailHeight; fillAfter keeps it
     * there after the animation, since a view animation does not move the row's layout position.
     */
    private void slideItemsBelow(int position) {
        movedViews = new ArrayList<>();

        ArrayList<View> allViews = new ArrayList<>();
        int visibleCount = programList.getChildCount();

        for (int i = 0; i < visibleCount; i++) {
            allViews.add(programList.getChildAt(i));
        }

        for (View child : allViews) {
            if (child.getTop() > position) {
                TranslateAnimation animatation = new TranslateAnimation(0, 0, 0, detailHeight);
                animatation.setDuration(getResources().getInteger(R.integer.event_animations_duration));
                animatation.setFillAfter(true);
                child.startAnimation(animatation);

                movedViews.add(child);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return super.onTouchEvent(motionEvent);
    }

    /**
     * Disables the list again and routes touches on it to onDetailTouch and clicks on mainView to
     * onBackArrowClicked; restoreListInteraction removes both.
     */
    private void enableDetailDismiss() {
        programList.setEnabled(false);
        programList.setOnTouchListener((view, event) -> onDetailTouch(view, event));
        mainView.setOnClickListener(view -> onBackArrowClicked(view));
    }

    /**
     * Touch y is relative to the list, so the list's top is added before comparing with the detail
     * view's top and bottom in the parent. A press outside the panel closes it and consumes the
     * event; a press inside returns false so it is not consumed.
     */
    private boolean onDetailTouch(View view, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            View detailView = detailFragment.mView;
            int detailTop = detailView.getTop();
            int detailBottom = detailView.getHeight() + detailTop;

            int touchY = (int) (event.getY() + programList.getTop());
            if (touchY < detailTop || touchY > detailBottom) {
                programList.setOnClickListener(null);
                hideEventDetail();
                return true;
            }
        }
        return false;
    }

    /**
     * The click listener is removed first so a second click cannot call hideEventDetail again.
     */
    private void onBackArrowClicked(View view) {
        mainView.setOnClickListener(null);
        hideEventDetail();
    }

    /**
     * Reverses showEventDetail; it needs selectedItemView from onProgramItemClick, so it must run
     * only after a row was opened.
     */
    private void hideEventDetail() {
        eventExpanded = false;

        final ImageView infoExpandPoint = selectedItemView.findViewById(R.id.infoExpandPoint);
        TranslateAnimation moveDown = new TranslateAnimation(0, 0, 0, 30);
        moveDown.setDuration(getResources().getInteger(R.integer.event_animations_duration));

        moveDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                infoExpandPoint.setVisibility(View.INVISIBLE);
                ((ImageView) selectedItemView.findViewById(R.id.infoImage)).setSelected(false);
                // Hiding the panel and re-enabling the list wait for the marker animation to end,
                // so the list stays inert while the panel closes.
                hideDetailView();
                restoreListInteraction();
                // reminderDialog stays null until a reminder has been opened.
                if (reminderDialog != null) {
                    reminderDialog.clearFocus();
                    reminderDialog.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        infoExpandPoint.startAnimation(moveDown);
        detailFragment.animateCloakOut();

        // Rows slide back at once, alongside the panel's closing animation.
        restoreSlidItems();

        // detailOffset still holds the value from the last showEventDetail, so the list is shifted
        // back only if it was shifted up then.
        if (detailOffset < 0) {
            TranslateAnimation animation = new TranslateAnimation(0, 0, detailOffset, 0);
            animation.setFillAfter(true);
            animation.setDuration(getResources().getInteger(R.integer.event_animations_duration));
            programList.startAnimation(animation);
        }
    }

    /**
     * Plays each stored row's slide in reverse, then empties the list so a second call moves
     * nothing.
     */
    private void restoreSlidItems() {
        for (View child : movedViews) {
            TranslateAnimation animatation = new TranslateAnimation(0, 0, detailHeight, 0);
            animatation.setDuration(getResources().getInteger(R.integer.event_animations_duration));
            animatation.setFillAfter(true);
            child.startAnimation(animatation);
        }
        movedViews = new ArrayList<>();
    }

    private void hideDetailView() {
        detailFragment.mView.setVisibility(View.GONE);
    }

    /**
     * Undoes both enableDetailDismiss and the disabling in onProgramItemClick; enabling the list
     * also makes the adapter's isEnabled true again.
     */
    private void restoreListInteraction() {
        mainView.setOnClickListener(null);
        programList.setOnTouchListener(null);
        programList.setOnItemClickListener(itemClickListener);
        programList.setEnabled(true);
    }

    private Typeface euclidFont;
    private Typeface graphikFont;
    private Channel channel;
    private View mainView;
    private ArrayList<ArrayList<Event>> eventsByDay;
    private ArrayList<String> dayLabels;
    /**
     * Time when the day groups were loaded, with seconds cleared; used to mark events that had
     * started.
     */
    private Calendar currentTime;
    private int tintColor;
    private boolean eventExpanded;
    private ImageView channelIcon;
    private View selectedItemView;
    /**
     * Amount the list was shifted up in showEventDetail, negative when shifted, read again by
     * hideEventDetail.
     */
    private int detailOffset;
    private RelativeLayout floodView;
    private SCAReminderDialog reminderDialog;
    private EPGDetailFragment detailFragment;
    /**
     * Boxed; onBackPressed unboxes it, so it must be set before back can be pressed.
     */
    private Boolean alertViewVisible;
    private Event selectedEvent;
    private AdapterView.OnItemClickListener itemClickListener;

    @Override
    public void updateAlertButtonState(Context context) {
        ListView programsList = findViewById(R.id.programList);
        BaseAdapter adapter = (BaseAdapter) programsList.getAdapter();
        adapter.notifyDataSetChanged();
    }

    @Override
    public RelativeLayout getFloodView() {
        return floodView;
    }

    /**
     * onBackPressed sets this to false when it closes the overlay.
     */
    @Override
    public void setAlertViewVisible(Boolean alertViewVisible) {
        this.alertViewVisible = alertViewVisible;
    }

    @Override
    public Event getEvent() {
        return selectedEvent;
    }

    /**
     * Returns a fresh synchronised time on every call, unlike the fixed currentTime.
     */
    @Override
    public Calendar getServerTime() {
        return SkyMasterManager.getSynchronisedDateTime();
    }

    @Override
    public Application getDelegateApplication() {
        return getApplication();
    }

    /**
     * Child views of one event cell, stored as the cell's tag by getView.
     */
    class EventViewHolder {
        TextView timeText;
        RelativeLayout sideNowIndicator;
        TextView eventTitle;
        TextView ratingText;
        TintedImageView recordButton;
        TintedImageView timeImage;
        TintedImageView infoImage;
        TintedImageView shareImage;
    }
}
