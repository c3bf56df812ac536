/*
 * Runs a search screen that fetches matching events in pages of 20 and shows them in a list. The
 * list has portrait and landscape result rows, a loading or end-of-results footer and a single
 * no-results cell. A query comes from the keyboard action, the enter keys or a sort change. Each
 * one resets the paging fields and calls loadMoreResults, which registers a one-shot notification
 * observer and asks SkyMasterManager for a page. onSearchNotification then either resends a
 * request that went stale or hands the page to appendResults, which updates the flags the adapter
 * reads. Tapping a row runs expandEvent, which opens an inline detail panel under it and slides
 * the rows below out of the way; hideDetail reverses this. The reminder dialog delegate methods
 * share pendingEvent and alertShown with the rows' reminder icons.
 */
package nz.co.solrovik.skyconrad.activities.main;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.SkyConradActivity;
import nz.co.solrovik.skyconrad.fragments.EPGDetailFragment;
import nz.co.solrovik.skyconrad.managers.MPXFeedManager;
import nz.co.solrovik.skyconrad.managers.SCAManager;
import nz.co.solrovik.skyconrad.managers.SkyMasterManager;
import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.model.SCAReminderDialog;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.NotificationCenter;
import nz.co.solrovik.skyconrad.utils.SkyHelper;
import nz.co.solrovik.skyconrad.utils.UICommons;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;
import nz.co.solrovik.skyconrad.video.LiveVideoActivity;
import nz.co.solrovik.skyconrad.views.TintedImageView;

public class SearchActivity extends SkyConradActivity implements SCAReminderDialog.ReminderDialogDelegate {
    /**
     * Results gathered across all pages. Adapter positions index straight into this list, and
     * position events.size() is kept for the footer row. It is cleared whenever a new query starts
     * or the field's text is cleared.
     */
    private ArrayList<Event> events;
    private AdapterView.OnItemClickListener itemClickListener;
    private ListView searchList;
    private String searchQuery;
    private RelativeLayout mainView;
    /**
     * True from the request sent in loadMoreResults until its response arrives in
     * onSearchNotification. It blocks a second request from running at the same time.
     */
    private boolean searching;
    /**
     * Set when loadMoreResults is called while a request is running. The next response is then
     * discarded and a fresh request is sent using the paging fields as they stand at that point.
     */
    private boolean staleSearch;
    /**
     * Boxed flag that is unboxed in onBackPressed, so onCreate sets it before any back press can
     * read it. It is true while the reminder dialog is open.
     */
    private Boolean alertShown;
    /**
     * Offset passed to searchEvents. It grows by 20 after each non-empty page, so after three full
     * pages the next request asks from offset 60.
     */
    private int resultOffset;
    private Boolean detailShown;
    private EditText searchField;
    /**
     * Set when a text change empties the results. The footer then blanks its text once, but only
     * if reachedEnd is also set, and clears this flag again.
     */
    private boolean resultsCleared;

    /**
     * Last orientation seen. It picks the row view type and the row height in the adapter.
     */
    private int orientation;
    /**
     * While true, the adapter reports one row, the no-results cell, and ignores events entirely.
     */
    private Boolean noResults;
    private Typeface displayFont;
    private Typeface bodyFont;
    private int tintColor;
    /**
     * Rows that slideRowsBelow moved down under the detail panel, kept so restoreMovedViews can
     * slide the same views back.
     */
    private ArrayList<View> movedViews;
    /**
     * Row that was tapped last. hideDetail reads its arrow and info icon, so it relies on
     * onResultClicked having set this first.
     */
    private View selectedView;
    /**
     * Snapshot of the synchronised time. getView uses it to decide whether an event is on now and
     * whether it falls on today's date. It is refreshed on every response.
     */
    private Calendar serverTime;
    private EPGDetailFragment detailFragment;
    /**
     * Measured height of the detail panel, kept current by the layout listener. It is both the
     * distance rows slide down and part of the shift calculation.
     */
    private int detailHeight;
    /**
     * Space left under the detail panel when it opens. A negative value is how far the list was
     * slid up, and hideDetail slides it back by the same amount.
     */
    private int detailShift;
    /**
     * True only before the first search. After that the adapter count includes the footer row.
     */
    private Boolean footerHidden;
    /**
     * Set once a page comes back with fewer than 20 results, or with none. It stops the scroll
     * listener from asking for more.
     */
    private boolean reachedEnd;
    /**
     * Icon view of the row most recently bound in getView. Each bind overwrites it.
     */
    private ImageView channelIcon;
    /**
     * Only incremented and written to the log with each icon request.
     */
    private int imageRequestCount;
    /**
     * Sort field sent with each search. Null means relevancy, so no sort field is sent.
     */
    private String sortKey;

    /**
     * Event whose reminder icon was tapped. getEvent hands it to the reminder dialog.
     */
    private Event pendingEvent;

    /**
     * Starts the search screen with no extras, so each launch begins with an empty query.
     */
    public static void push(Context context) {
        Intent intent = new Intent(context, SearchActivity.class);
        context.startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow takes the same path as the back key, so it closes the dialog or
        // the detail before leaving.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        if (alertShown){
            // alertShown is cleared straight away, before the 100 ms fade, so a second back press
            // during the fade goes to the next branch.
            setAlertViewVisible(false);
            AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(100);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Once the overlay has faded, the flood view is emptied, which removes the
                    // dialog's views.
                    getFloodView().removeAllViews();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            RelativeLayout backgroundOverlayView = getFloodView().findViewById(R.id.loadingFlood);
            backgroundOverlayView.startAnimation(fadeOut);

        } else if (detailShown) {
            hideDetail();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        android.util.Log.d("Analytics", "Before Screen veiw event");
        super.onStart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only a real orientation change is acted on. Row positions and heights change with it, so
        // an open detail panel is closed and the rows are rebound with the new view type.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            if (detailShown){
                hideDetail();
            }
            ListView list = findViewById(R.id.searchList);
            BaseAdapter adapter = ((BaseAdapter) list.getAdapter());
            adapter.notifyDataSetChanged();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Merges one page into the list. For example, a first page of 20 gives 20 events, offset 20
     * and more to come; a second page of 7 gives 27 events, offset 40 and reachedEnd set.
     */
    private void appendResults(ArrayList<Event> moreResults){
        if (moreResults != null) {
            // No results at all counts as no results only when the list was already empty. An
            // empty later page takes the else branch instead, where 0 < 20 sets reachedEnd and the
            // earlier results stay on screen.
            if (moreResults.size() == 0 && events.size() == 0) {
                noResults = true;
                reachedEnd = true;
            } else {
                if (moreResults.size() < 20) {
                    reachedEnd = true;
                }
                events.addAll(moreResults);
                noResults = false;
                resultOffset = resultOffset + 20;
            }
        } else {
            // A null response is handled like an empty search. The no-results cell then replaces
            // any rows already shown, because getCount returns 1 while noResults is set.
            noResults = true;
            reachedEnd = true;
        }
        // After any response the footer is shown and searching is cleared, so the scroll listener
        // may ask for the next page.
        footerHidden = false;
        searching = false;

        SkyMasterManager skyMasterManager = SkyMasterManager.getInstance(this.getApplication());
        // The time is refreshed so that on-now labels and the reminder cut-off match the moment
        // the results arrived.
        serverTime = skyMasterManager.getSynchronisedDateTime();

        ListView list = findViewById(R.id.searchList);
        BaseAdapter adapter = ((BaseAdapter) list.getAdapter());
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        alertShown = false;
        
        resultOffset = 0;
        SkyEPGApplication.getApplication().trackScreenView("Live Search Screen");
        imageRequestCount = 0;
        footerHidden = true;
        noResults = false;

        setContentView(R.layout.activity_search);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // From API level M the back arrow is tinted with the current tint colour; older versions
        // use the resource as it is.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Drawable closeDrawable = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
            closeDrawable.setColorFilter(TintedImageView.getCurrentTintColor(), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(closeDrawable);
        } else {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
        }

        searching = false;
        reachedEnd = false;

        searchQuery = "";
        tintColor = TintedImageView.getCurrentTintColor();
        bodyFont = SkyHelper.getGraphikFont(this);
        displayFont = SkyHelper.getEuclidFont(this);

        SkyMasterManager skyMasterManager = SkyMasterManager.getInstance(this.getApplication());
        serverTime = skyMasterManager.getSynchronisedDateTime();

        events = new ArrayList<Event>();

        setupSortSpinner();

        events = new ArrayList<Event>();

        // This matches the spinner's first option. When the spinner reports its initial selection,
        // the key is therefore unchanged and no search runs.
        sortKey = "START";


        searchField = findViewById(R.id.searchField);

        detailShown = false;

        searchField.setImeActionLabel("Search", 66);
        searchField.setTypeface(displayFont);
        // onSearchTouch returns false, so the field still handles the touch after an open detail
        // panel is closed.
        searchField.setOnTouchListener(((view, motionEvent) -> onSearchTouch(view, motionEvent)));

        ImageView clearImage = findViewById(R.id.clearTextImage);
        Drawable clearDrawable = getResources().getDrawable(R.drawable.search_clear_button);
        clearDrawable = TintedImageView.tintDrawableWithCurrentTintColor(this, clearDrawable);
        clearImage.setImageDrawable(clearDrawable);

        final RelativeLayout clearTextView = findViewById(R.id.clearTextView);
        // Clearing the field goes through the text watcher below, which empties the results.
        InstrumentationCallbacks.setOnClickListenerCalled(clearTextView, view -> onClearClicked(view));
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters the change inserted, so any deletion lands
                // here. Deleting one letter from "news" empties the list even though "new" remains
                // in the field. reachedEnd is set so that scrolling cannot load more for the old
                // query.
                if (count == 0) {

                    resultsCleared = true;
                    reachedEnd = true;
                    resultOffset = 0;
                    noResults = false;
                    footerHidden = false;

                    events.clear();

                    ListView list = findViewById(R.id.searchList);
                    BaseAdapter adapter = ((BaseAdapter) list.getAdapter());
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button can be seen and tapped only while the field holds text.
                if (searchField.getText().length() > 0) {
                    clearTextView.setVisibility(View.VISIBLE);
                    clearTextView.setClickable(true);
                } else {
                    clearTextView.setVisibility(View.INVISIBLE);
                    clearTextView.setClickable(false);
                }
            }
        });

        orientation = getResources().getConfiguration().orientation;

        mainView = findViewById(R.id.mainView);
        // The detail fragment starts hidden with its buttons hidden. Its layout listener keeps
        // detailHeight current for the expand and collapse arithmetic.
        detailFragment = (EPGDetailFragment) getSupportFragmentManager().findFragmentById(R.id.eventFragment);
        detailFragment.mView.setVisibility(View.INVISIBLE);
        detailFragment.hideButtons();
        detailFragment.mView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onDetailLayoutChange(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        searchField.setOnEditorActionListener((textView,keyCode,event) -> onEditorAction(textView, keyCode, event));

        searchField.setOnKeyListener(((view, keyCode, event) -> onSearchKey(view, keyCode, event)));
        // Four view types: 0 is a portrait row, 1 a landscape row, 2 the no-results cell and 3 the
        // footer. Keeping them separate means a recycled convertView always has the layout its
        // position expects, even though types 2 and 3 share a layout at different heights.
        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getViewTypeCount() {
                return 4;
            }

            @Override
            public int getItemViewType(int position) {
                if (noResults) {
                    return 2;
                }

                if (position == events.size()) {
                    return 3;
                } else {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            }

            @Override
            public int getCount() {
                if (noResults) {
                    return 1;
                }
                if (footerHidden) {
                    return events.size();
                }
                return events.size() + 1;
            }


            @Override
            public Object getItem(int i) {
                // No item objects are exposed; the click handler reads events by position instead.
                return null;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup parent) {

                if (noResults) {
                    // The no-results cell is inflated new on every call and any convertView is
                    // ignored; it is 100dp tall.
                    View noView = getLayoutInflater().inflate(R.layout.search_noresults_cell, null);
                    noView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, (int) Utils.getCertainDPI(SearchActivity.this, 100)));
                    noView.setClickable(false);
                    TextView sorryText = noView.findViewById(R.id.sorryText);
                    sorryText.setTypeface(displayFont);
                    TextView noText = noView.findViewById(R.id.noResultsText);
                    noText.setTypeface(displayFont);
                    return noView;
                }

                if (i == events.size()) {
                    // The footer is 50dp tall with its heading blanked. Its second line shows
                    // either "Loading..." or "End of results", depending on reachedEnd at bind
                    // time.
                    View footer;
                    if (convertView == null) {
                        footer = getLayoutInflater().inflate(R.layout.search_noresults_cell, null);
                        footer.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, (int) Utils.getCertainDPI(SearchActivity.this, 50)));
                        footer.setClickable(false);
                        TextView sorryText = footer.findViewById(R.id.sorryText);
                        sorryText.setTypeface(displayFont);
                        sorryText.setText("");
                        TextView noText = footer.findViewById(R.id.noResultsText);
                        noText.setTypeface(displayFont);
                    } else {
                        footer = convertView;
                    }
                    TextView footerText = footer.findViewById(R.id.noResultsText);

                    if (reachedEnd) {
                        footerText.setText("End of results");
                    } else {
                        footerText.setText("Loading...");
                    }
                    // After the field is cleared the footer shows nothing instead of "End of
                    // results". The flag is used up here, so later binds show the normal text.
                    if (resultsCleared && reachedEnd) {
                        footerText.setText("");
                        resultsCleared = false;
                    }

                    return footer;
                }
                final Event thisEvent = events.get(i);
                View cellView;
                if (convertView == null) {
                    cellView = getLayoutInflater().inflate(R.layout.single_search_cell, null);
                    // Rows are 110dp tall in portrait or on tablets and 76dp in landscape on
                    // phones. The holder caches the child views, so a recycled row skips the
                    // lookups.
                    if (orientation == Configuration.ORIENTATION_PORTRAIT || Utils.isTablet(SearchActivity.this)) {
                        cellView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, (int) Utils.getCertainDPI(SearchActivity.this, 110)));
                    } else {
                        cellView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, (int) Utils.getCertainDPI(SearchActivity.this, 76)));
                    }
                    cellView.setBackground(Utils.getListTintBackground());

                    TextView timeText = cellView.findViewById(R.id.timeText);
                    timeText.setTypeface(bodyFont);
                    RelativeLayout sideView = cellView.findViewById(R.id.sideNowIndicator);

                    TextView titleText = cellView.findViewById(R.id.eventTitle);
                    titleText.setTypeface(bodyFont);
                    TextView onText = cellView.findViewById(R.id.onNowTitle);
                    onText.setTypeface(bodyFont);

                    Utils.getRecordTintDrawable(SearchActivity.this);
                    Drawable alertDrawable = Utils.getAlertTintDrawable(SearchActivity.this);
                    Drawable infoDrawable = Utils.getInfoTintDrawable(SearchActivity.this);
                    Drawable shareDrawable = Utils.getShareTintDrawable(SearchActivity.this);
                    ImageView shareImage = cellView.findViewById(R.id.shareImage);
                    shareImage.setImageDrawable(shareDrawable);

                    TintedImageView timeImage = cellView.findViewById(R.id.timeImage);
                    timeImage.setImageDrawable(alertDrawable);
                    ImageView infoImage = cellView.findViewById(R.id.infoImage);
                    infoImage.setImageDrawable(infoDrawable);
                    infoImage.setSelected(false);

                    shareImage.setSelected(false);
                    timeImage.setSelected(false);

                    ResultViewHolder viewHolder = new ResultViewHolder();
                    viewHolder.timeText = timeText;
                    viewHolder.onNowText = onText;
                    viewHolder.sideIndicator = sideView;
                    viewHolder.titleText = titleText;
                    viewHolder.timeImage = timeImage;
                    viewHolder.infoImage = infoImage;
                    viewHolder.shareImage = shareImage;
                    cellView.setTag(viewHolder);
                } else {
                    cellView = convertView;
                }

                ResultViewHolder viewHolder = (ResultViewHolder) cellView.getTag();

                TextView timeText = viewHolder.timeText;
                TextView onNowText = viewHolder.onNowText;
                RelativeLayout sideIndicator = viewHolder.sideIndicator;
                TextView titleText = viewHolder.titleText;
                TintedImageView timeImage = viewHolder.timeImage;
                ImageView infoImage = viewHolder.infoImage;
                ImageView shareImage = viewHolder.shareImage;

                channelIcon = cellView.findViewById(R.id.channelIcon);
                // The icon is blanked first so that a recycled row does not show the previous
                // channel's icon while its own download is pending.
                channelIcon.setImageBitmap(null);
                MPXFeedManager feedManager = MPXFeedManager.getInstance(SearchActivity.this.getApplication());
                String channelUrl = feedManager.EPGImageUrlForChannelId(thisEvent.channel);
                // The tag records which icon this view now expects, so an earlier download is ignored.
                channelIcon.setTag(channelUrl);
                if (channelUrl != null && channelUrl.length() > 0) {
                    imageRequestCount++;
                    Log.d("Image URI", "URI:   : " + channelUrl + imageRequestCount);
                    // Every bind starts a new background download for the row's icon, including
                    // binds of a row that is only being redrawn.
                    new ChannelIconLoader(channelIcon).execute(new String[]{channelUrl});
                } else {
                    Log.d("Channel", "Channel image not found   : " + thisEvent.channel);
                }

                // Event start and end are in seconds and are turned into milliseconds for the
                // calendars.
                final long startTime = thisEvent.start * 1000L;
                final int endTime = thisEvent.end;
                SimpleDateFormat sdf = new SimpleDateFormat("h.mma");

                Calendar startCal = Calendar.getInstance();
                Calendar endCal = Calendar.getInstance();
                startCal.setTimeInMillis(startTime);
                endCal.setTimeInMillis(endTime * 1000L);

                // An event that has already started by the snapshot time gets the call-to-action
                // line, in the tint colour with the side bar shown. The line's tag holds the event
                // for playEvent.
                if (startCal.getTimeInMillis() < serverTime.getTimeInMillis()) {
                    String CTA = SCAManager.CTATextForEvent(getApplication(), thisEvent, false);
                    onNowText.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    onNowText.requestLayout();
                    onNowText.setText(CTA);
                    onNowText.setTextColor(tintColor);
                    onNowText.setTypeface(displayFont);
                    sideIndicator.setBackgroundColor(tintColor);
                    onNowText.setTag(thisEvent);

                    // The line can be tapped only when its text contains the on-now string.
                    // Otherwise its listener is removed, so a recycled row cannot keep a stale
                    // one.
                    if (onNowText.getText().toString().contains(getString(R.string.onnow))) {
                        InstrumentationCallbacks.setOnClickListenerCalled(onNowText, clickedView -> playEvent(thisEvent, clickedView));
                    } else {
                        InstrumentationCallbacks.setOnClickListenerCalled(onNowText,null);
                    }

                } else {
                    // For future events, the on-now line is collapsed to zero height (keeping its
                    // layout rules, so a recycled row can show it again) and the side indicator
                    // cleared.
                    onNowText.getLayoutParams().height = 0;
                    onNowText.requestLayout();
                    sideIndicator.setBackground(null);
                    InstrumentationCallbacks.setOnClickListenerCalled(onNowText,null);
                }

                // The format gives times such as 7.30PM, which are lower-cased here to give
                // "7.30pm to 8.00pm".
                String timeSlot = sdf.format(startCal.getTime()) + " to " + sdf.format(endCal.getTime());
                timeSlot = timeSlot.toLowerCase();

                // Only the day of the year is compared and the year is not, so an event on today's
                // date carries no date prefix.
                if (startCal.get(Calendar.DAY_OF_YEAR) == serverTime.get(Calendar.DAY_OF_YEAR)) {
                    timeText.setText(timeSlot);
                    timeText.setTextColor(Color.BLACK);
                } else {
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("d MMMM");
                    timeText.setText(dateFormatter.format(startCal.getTime()) + " | " + timeSlot);
                    timeText.setTextColor(Color.BLACK);
                }
                titleText.setTextColor(tintColor);
                // The first case-insensitive match in the title is shown in the tint colour and
                // the rest of the title in black. The match is taken in the title's own casing;
                // its closing and reopening font tags stop the black font around it, so it falls
                // back to the view's tint colour.
                String query = searchQuery;
                if (thisEvent.title.toLowerCase().contains(query.toLowerCase())) {

                    int start = thisEvent.title.toLowerCase().indexOf(query.toLowerCase(), 0); //Getting the string to be highlighted from the title

                    int end = query.length() + start; //End of the first match in the title

                    String str = thisEvent.title.substring(start, end); //Getting the string to highlight

                    // For query "news" and title "Late News", this produces "Late </font>News<font
                    // color='black'>". Pattern.quote and quoteReplacement keep any regex
                    // characters in the title literal.
                    String newStr = thisEvent.title.replaceFirst(Pattern.quote(str), Matcher.quoteReplacement("</font>" + str + "<font color='black'>"));
                    // A non-empty rating follows the bold title in grey and in brackets.
                    if (!thisEvent.rating.equals("")) {
                        titleText.setText(Html.fromHtml("<b><font color='black'>" + newStr + "</font></b> <font color='#808080'>(" + thisEvent.rating + ")</font>"));
                    } else {
                        titleText.setText(Html.fromHtml("<b><font color='black'>" + newStr + "</font></b>"));
                    }
                } else {
                    if (!thisEvent.rating.equals("")) {
                        titleText.setText(Html.fromHtml("<b><font color='black'>" + thisEvent.title + "</font></b> <font color='#808080'>(" + thisEvent.rating + ")</font>"));
                    } else {
                        titleText.setText(Html.fromHtml("<b><font color='black'>" + thisEvent.title + "</font></b>"));
                    }
                }

                InstrumentationCallbacks.setOnClickListenerCalled(shareImage, clickedView -> shareEvent(thisEvent, clickedView));
                infoImage.setSelected(false);

                timeImage.setTag(thisEvent);


                // Fresh time is read here, hiding the field snapshot, so the reminder cut-off uses
                // the current time while the on-now check above used the snapshot.
                Calendar serverTime = SearchActivity.this.getServerTime();
                Calendar startTimeCal = Calendar.getInstance();
                startTimeCal.setTimeInMillis(thisEvent.start * 1000L);

                // The division truncates toward zero. A start 4 min 59 s away gives 4 and the icon
                // is disabled; 5 min 0 s gives 5 and it is enabled. Events that have already
                // started give a negative value and are disabled too.
                long mills = startTimeCal.getTimeInMillis() - serverTime.getTimeInMillis();

                // Reminders are disabled for events starting in less than five minutes
                if (mills / 1000L / 60L < 5L)
                {
                    timeImage.setAlpha(0.5f);
                    timeImage.setClickable(false);
                    timeImage.setOnTouchListener(null);
                    timeImage.setSelected(false);
                    timeImage.allowPressAndSelect = false;
                    InstrumentationCallbacks.setOnClickListenerCalled(timeImage,null);
                } else {
                    timeImage.allowPressAndSelect = true;
                    timeImage.setAlpha(1.0f);
                    timeImage.setClickable(true);
                    // The reminder icon shows as selected when a reminder is saved for this event
                    // at a 5, 15 or 60 minute lead.
                    if (SkySharedPrefData.alertExists(SearchActivity.this, thisEvent.id, 5) || SkySharedPrefData.alertExists(SearchActivity.this, thisEvent.id, 15) || SkySharedPrefData.alertExists(SearchActivity.this, thisEvent.id, 60)) {
                        timeImage.setSelected(true);
                    } else {
                        timeImage.setSelected(false);
                    }
                    InstrumentationCallbacks.setOnClickListenerCalled(timeImage, clickedView -> showReminderDialog(clickedView));
                }


                return cellView;
            }

            private void playEvent(Event thisEvent, View clickedView) {
                // The event played is the one in the tapped view's tag, which getView set to the
                // row's event. Playback and the slide transition happen only when the SCAManager
                // check returns true.
                Event event = thisEvent;
                if (SCAManager.informUserIfCannotPlayEvent(SearchActivity.this, event)) {
                    event = (Event)clickedView.getTag();
                    LiveVideoActivity.push(SearchActivity.this, event);
                    SearchActivity.this.overridePendingTransition(R.anim.anim_back_in,R.anim.anim_back_out);
                }
            }

            private void shareEvent(Event thisEvent, View clickedView) {
                SearchActivity.this.shareEvent(clickedView, thisEvent);
            }

            private void showReminderDialog(View v) {
                // The event comes from the reminder icon's tag, set in getView. Setting alertShown
                // makes the next back press close the dialog rather than the screen.
                pendingEvent = (Event) v.getTag();
                alertShown = true;
                new SCAReminderDialog(SearchActivity.this,SearchActivity.this);
            }
        };

        this.searchList = findViewById(R.id.searchList);
        searchList.setAdapter(adapter);
        itemClickListener = (adapterView, view, i, l) -> onResultClicked(adapterView, view, i, l);
        InstrumentationCallbacks.setOnItemClickListenerCalled(searchList,itemClickListener);
        searchList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The next page is requested when the last adapter row comes into view, which is
                // the footer once it is shown. With 21 rows, 14 first visible and 7 visible, 14 +
                // 7 - 1 = 20 = 21 - 1, so a load starts.
                if (!searching) {
                    if (!reachedEnd) {
                        if (totalItemCount == 0) {
                            return;
                        } else if (firstVisibleItem + visibleItemCount - 1 == adapter.getCount() - 1) {
                            loadMoreResults();
                        }
                    }
                }
            }
        });

    }

    private boolean onSearchTouch (View v, MotionEvent event) {
        if (detailShown) {
            hideDetail();
        }
        // Returning false lets the field go on to take focus and place the cursor.
        return false;
    }

    private void onClearClicked (View v) {
        if (detailShown) {
            hideDetail();
        }
        // Setting empty text runs the text watcher, which clears the results and hides the clear
        // button.
        searchField.setText("");
        setKeyboardVisible(true);
        searchField.requestFocus();
    }

    private void onDetailLayoutChange (View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Reads the panel's height on each layout pass, whatever bounds the listener reports.
        detailHeight = detailFragment.mView.getHeight();
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the done action submits. An empty query shows the no-results cell without sending a
        // request; otherwise paging is reset and the first page is requested. Returning true
        // consumes the action.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            EditText search = findViewById(R.id.searchField);
            searchQuery = search.getText().toString();
            if (searchQuery.length() > 0) {
                reachedEnd = false;
                resultOffset = 0;
                noResults = false;
                footerHidden = false;
                events.clear();

                setKeyboardVisible(false);

                loadMoreResults();
            } else {
                events.clear();
                setKeyboardVisible(false);
                noResults = true;
                reachedEnd = true;
                searching = false;
                footerHidden = false;
                ListView list = findViewById(R.id.searchList);
                BaseAdapter adapter = ((BaseAdapter) list.getAdapter());
                adapter.notifyDataSetChanged();
            }
            return true;
        }
        return false;
    }

    private boolean onSearchKey (View view, int keyCode, KeyEvent event) {

        // Acting on key down only means one press of either key submits once, not again on key up.
        // The branches match onEditorAction.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((keyCode == 66) || (keyCode == 23)) {
                EditText search = findViewById(R.id.searchField);
                searchQuery = search.getText().toString();
                if (searchQuery.length() > 0) {
                    reachedEnd = false;
                    resultOffset = 0;
                    noResults = false;
                    footerHidden = false;
                    events.clear();

                    setKeyboardVisible(false);

                    loadMoreResults();
                } else {
                    events.clear();
                    setKeyboardVisible(false);
                    noResults = true;
                    reachedEnd = true;
                    searching = false;
                    footerHidden = false;
                    ListView list = findViewById(R.id.searchList);
                    BaseAdapter adapter = ((BaseAdapter) list.getAdapter());
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
        }
        return false;
    }

    private void onResultClicked (AdapterView adapterView, View view, int i, long l) {
        // Types 2 and 3 are the no-results cell and the footer, which have no event to expand.
        if (searchList.getAdapter().getItemViewType(i) >= 2) {
            return;
        }

        // The item listener is removed and the list disabled so that a second tap cannot start
        // another expansion before unlockList restores them.
        InstrumentationCallbacks.setOnItemClickListenerCalled(searchList,null);
        searchList.setEnabled(false);

        final Event clickedEvent = events.get(i);

        selectedView = view;

        final ImageView infoExpand = selectedView.findViewById(R.id.infoExpandPoint);

        // The expand arrow rises 30 px into place over 400 ms, and the row's info icon is marked
        // selected as the arrow appears.
        TranslateAnimation slideBack = new TranslateAnimation(0, 0, 30, 0);
        slideBack.setDuration(400);
        slideBack.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                infoExpand.setVisibility(View.VISIBLE);
                ImageView i = selectedView.findViewById(R.id.infoImage);
                i.setSelected(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        infoExpand.startAnimation(slideBack);

        detailFragment.animateCloakIn();
        // Fills the panel and works out where it goes. The tapped position is passed so the
        // matching on-screen row can be found.
        expandEvent(clickedEvent, i);
    }

    @Override
    public void onResume() {
        super.onResume();

    // Opening or coming back to the screen shows the keyboard on the search field.
    setKeyboardVisible(true);
    searchField.requestFocus();

    }

    @Override
    public void onPause() {
        super.onPause();
        
    }

    private void setupSortSpinner() {
        // The switch below matches these labels, so the spinner order decides which sort key each
        // position selects.
        final String[] sortOptions = {"Date/Time", "Relevancy", "Title", "Channel"};
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_textview, sortOptions);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_textview);
        Spinner sortSpinner = findViewById(R.id.spinner_toolbar);
        sortSpinner.setAdapter(spinnerArrayAdapter);
        spinnerArrayAdapter.notifyDataSetChanged();

        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d("Search","po  " + adapterView.getSelectedItemPosition());


                String oldSort = sortKey;

                switch (sortOptions[adapterView.getSelectedItemPosition()]) {
                    case "Date/Time":
                        sortKey = "START";
                        break;

                    case "Relevancy":
                        sortKey = null;
                        break;

                    case "Title":
                        sortKey = "TITLE";
                        break;

                    case "Channel":
                        sortKey = "CHANNEL";
                        break;
                }

                // A search reruns when the key changes, including to or from null. Title to
                // Relevancy gives "TITLE" not equal to null, so it reruns; Relevancy to Title
                // gives oldSort null and a non-null key, so it reruns; Relevancy to Relevancy does
                // not.
                if ((oldSort != null && !oldSort.equals(sortKey)) || oldSort == null && sortKey != null) {

            if (detailShown) {
                hideDetail();
            }
            EditText search = findViewById(R.id.searchField);
            // A sort change resends only when the field holds text. It resets paging and the list
            // but leaves noResults as it was.
            if (search.getText().length() > 0) {
                searchQuery = search.getText().toString();
                reachedEnd = false;
                resultOffset = 0;
                footerHidden = false;
                events.clear();

                loadMoreResults();
            }
        }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void shareEvent(View v, Event e) {
        // Only the event is passed on; the view argument is not used.
        Utils.share(this, e);
    }

    private void loadMoreResults() {
        if (!searching) {
            if (!reachedEnd){
                // The adapter is refreshed before the request so that the footer redraws in its
                // current state.
                searching = true;
                ListView list = findViewById(R.id.searchList);
                BaseAdapter adapter = ((BaseAdapter) list.getAdapter());
                adapter.notifyDataSetChanged();
                MPXFeedManager feedManager = MPXFeedManager.getInstance(this.getApplication());
                String channelIds = feedManager.commaSeperatedChannelIds();
                // The observer is added for every request and removed when the response arrives,
                // so each request is matched to one callback.
                NotificationCenter.addObserver(this, getResources().getString(R.string.search_notification), (name, data) -> onSearchNotification(name, data));
                SkyMasterManager manager = SkyMasterManager.getInstance(this.getApplication());
                // Asks for 20 results from resultOffset, ascending by sortKey, limited to every
                // channel the feed manager knows.
                manager.searchEvents(this, searchQuery, resultOffset, 20, sortKey, "ASC", channelIds);
            }
        } else {
            // A new query or sort made while a request runs is sent once that response arrives,
            // and the running response is discarded.
            staleSearch = true;
            BaseAdapter adapter = ((BaseAdapter) searchList.getAdapter());
            adapter.notifyDataSetChanged();
        }
    }

    private void onSearchNotification(String notification, Object data) {
        // The observer is removed before the response is examined, so a stale response leaves no
        // observer behind when the request is resent.
        NotificationCenter.removeObserver(this, getResources().getString(R.string.search_notification));
        // A stale response is dropped, and the request is sent again with the query and offset
        // that the later call set.
        if (staleSearch) {
            staleSearch = false;
            searching = false;
            loadMoreResults();
            return;
        }
        ArrayList<Event> moreResults = (ArrayList<Event>) data;
        appendResults(moreResults);
    }

    private void expandEvent(Event event, int i) {
        // The keyboard is hidden and the panel filled before the on-screen row is located.
        setKeyboardVisible(false);
        detailFragment.setupWithEvent(event);

        View pressedView = null;

        // Searches the visible children for the row at position i, since the list only holds views
        // for rows on screen.
        for (int j = 0; j < searchList.getChildCount(); j++) {
            View currentView = searchList.getChildAt(j);
            int pos = searchList.getPositionForView(currentView);
            if (pos == i) {
                pressedView = currentView;
            }
        }
        if (pressedView == null) {
            // If the row is not on screen, the method returns with the panel filled but not shown
            // and detailShown unchanged.
            return;
        }

        ViewGroup.LayoutParams params = pressedView.getLayoutParams();
        int preTop = pressedView.getTop();

        // bottom is the row's lower edge in mainView coordinates. If that edge is below mainView,
        // the list is scrolled so the row ends at the list's bottom. For example, top 500, height
        // 110 and list height 560 give an offset of 50, so the row moves to 450.
        int bottom = pressedView.getTop() + searchList.getTop() + params.height;
        if (bottom > mainView.getHeight()) {
            int offset = preTop + params.height - searchList.getHeight();
            searchList.setSelectionFromTop(i, preTop - offset);
            bottom = bottom - offset;
        }

        // This is the space under the row minus the panel height. With mainView 800, detailHeight
        // 300 and bottom 600 it is -100, so the list slides up 100 and the panel is placed at 500.
        detailShift = (mainView.getHeight()) - (detailHeight + bottom);

        if (detailShift < 0) {
            int y = detailShift;
            bottom = bottom + detailShift;
            TranslateAnimation slideBack = new TranslateAnimation(0, 0, 0, y);
            slideBack.setFillAfter(true);
            slideBack.setDuration(getResources().getInteger(R.integer.event_animations_duration));
            searchList.startAnimation(slideBack);
        }

        // The list is locked only after the slide has had its full duration to finish.
        handler.postDelayed(() -> lockListForDetail(), getResources().getInteger(R.integer.event_animations_duration));

        showDetailAt(bottom);

        // Rows whose top is below the tapped row's top slide down by the panel height to make
        // room.
        slideRowsBelow(preTop);
    }

    private void showDetailAt(int pos) {
        // The panel is positioned by its top margin, so pos is measured from the top of its parent
        // layout.
        detailShown = true;
        RelativeLayout.LayoutParams detailParams = (RelativeLayout.LayoutParams) detailFragment.mView.getLayoutParams();
        detailParams.setMargins(0, pos, 0, 0);
        detailFragment.mView.setLayoutParams(detailParams);
        detailFragment.mView.setVisibility(View.VISIBLE);
    }

    private void slideRowsBelow(int threshold) {
        // movedViews is replaced on each call, so only the rows moved by the latest expansion are
        // restored later.
        movedViews = new ArrayList<View>();
        ArrayList<View> visibleViews = new ArrayList<View>();

        for (int j = 0; j < searchList.getChildCount(); j++) {
            View currentView = searchList.getChildAt(j);
            visibleViews.add(currentView);
        }

        for (View v : visibleViews) {
            int top = v.getTop();
            if (top > threshold) {
                int targetY = detailHeight;
                TranslateAnimation slideLeft = new TranslateAnimation(0, 0, 0, targetY);
                slideLeft.setDuration(getResources().getInteger(R.integer.event_animations_duration));
                // fillAfter keeps each row drawn at its slid position after the animation ends.
                slideLeft.setFillAfter(true);
                v.startAnimation(slideLeft);
                movedViews.add(v);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private void lockListForDetail() {
        // While the panel is open, list touches go to onFloodTouch and a click on mainView closes
        // the panel.
        searchList.setEnabled(false);
        searchList.setOnTouchListener((v, event) -> onFloodTouch(v, event));
        InstrumentationCallbacks.setOnClickListenerCalled(mainView, clickedView -> onBackArrowClicked(clickedView));
    }

    private boolean onFloodTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View dView = detailFragment.mView;
            int top = dView.getTop();
            int bottom = top + dView.getHeight();
            // The touch is moved into the same coordinates as the panel's top by adding the list's
            // top. A press that starts above or below the panel closes it and consumes the touch;
            // presses inside it pass through.
            int y = (int) (event.getY() + searchList.getTop());
            int rawY = (int) event.getRawY();
            if (y < top || y > bottom) {
                searchList.setOnTouchListener(null);
                hideDetail();
                return true;
            }
        }
        return false;
    }

    private void onBackArrowClicked(View v) {
        // The mainView click listener is removed before hiding, so one click closes the panel only
        // once.
        InstrumentationCallbacks.setOnClickListenerCalled(mainView,null);
        hideDetail();
    }

    private void hideDetail() {

        TranslateAnimation slideBack = new TranslateAnimation(0, 0, 0, 30);
        final ImageView infoExpand = selectedView.findViewById(R.id.infoExpandPoint);
        slideBack.setDuration(400);
        slideBack.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                infoExpand.setVisibility(View.INVISIBLE);
                ImageView i = selectedView.findViewById(R.id.infoImage);
                i.setSelected(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Rebinds the rows so that a reminder saved while the panel was open shows on the row's
        // icon.
        updateAlertButtonState(this);
        infoExpand.startAnimation(slideBack);

        detailFragment.animateCloakOut();
        restoreMovedViews();

        detailShown = false;
        // The list is slid back only if expandEvent slid it up; the starting point is the same
        // negative shift, so it returns to its original place.
        if (detailShift < 0) {
            int y = detailShift;
            TranslateAnimation slideList = new TranslateAnimation(0, 0, y, 0);
            slideList.setFillAfter(true);
            slideList.setDuration(getResources().getInteger(R.integer.event_animations_duration));
            searchList.startAnimation(slideList);
        }

        handler.postDelayed(() -> finishHide(), getResources().getInteger(R.integer.event_animations_duration));
    }

    private void finishHide() {
        // Runs after the slide-back, so the panel stays visible while the rows move back over it.
        hideDetailView();
        unlockList();
    }

    private void restoreMovedViews() {
        for (View v : movedViews) {
            // Each row animates from the panel's height back to zero, and fillAfter leaves it at
            // rest in its own place.
            TranslateAnimation slideBack = new TranslateAnimation(0, 0, detailHeight, 0);
            slideBack.setDuration(getResources().getInteger(R.integer.event_animations_duration));
            slideBack.setFillAfter(true);
            v.startAnimation(slideBack);
        }
        // Emptied so that a second hide does not animate the same rows again.
        movedViews = new ArrayList<View>();
    }

    private void hideDetailView() {
        detailFragment.mView.setVisibility(View.GONE);
    }

    private void unlockList() {
        // Restores the list to the state it had before onResultClicked disabled it and removed its
        // item listener.
        InstrumentationCallbacks.setOnClickListenerCalled(mainView,null);
        searchList.setOnTouchListener(null);
        InstrumentationCallbacks.setOnItemClickListenerCalled(searchList,itemClickListener);
        searchList.setEnabled(true);
    }

    private void setKeyboardVisible(Boolean visible) {
        // The field is looked up each time; this local hides the field member of the same name.
        final EditText searchField = findViewById(R.id.searchField);
        UICommons.displaySoftKeyboard(this, searchField, visible);
    }

    @Override
    public void updateAlertButtonState(Context context) {
        ListView list = findViewById(R.id.searchList);
        BaseAdapter adapter = ((BaseAdapter) list.getAdapter());
        adapter.notifyDataSetChanged();
    }

    @Override
    public RelativeLayout getFloodView() {
        // The overlay container that the reminder dialog and the back-press fade both use.
        return (RelativeLayout) findViewById(R.id.loadingFlood);
    }

    @Override
    public void setAlertViewVisible(Boolean b) {
        // Only records the flag; onBackPressed decides what to do with it.
        alertShown = b;
    }

    @Override
    public Event getEvent() {
        return pendingEvent;
    }

    @Override
    public Application getDelegateApplication() {
        return getApplication();
    }

    @Override
    public Calendar getServerTime() {
        SkyMasterManager manager = SkyMasterManager.getInstance(this.getApplication());
        return manager.getSynchronisedDateTime();
    }

    /**
     * Stored as each result row's tag so recycled rows can reach their child views without
     * lookups.
     */
    class ResultViewHolder {
        TextView timeText;
        TextView onNowText;
        RelativeLayout sideIndicator;
        TextView titleText;
        TintedImageView timeImage;
        ImageView infoImage;
        ImageView shareImage;
    }


    /**
     * Downloads one channel icon from params[0] off the main thread and sets it on the ImageView
     * given at construction, if that view still expects this URL. Any failure yields null, which
     * leaves the image empty.
     */
    class ChannelIconLoader extends AsyncTask {

        ImageView imageView;
        /**
         * Set on the background thread in doInBackground and read on the main thread in
         * onPostExecute, once the download is finished.
         */
        String requestUrl;

        ChannelIconLoader(ImageView image) {
            imageView = image;
        }
        @Override
        protected Object doInBackground(Object[] params) {
            requestUrl = ((String[]) params)[0];
            return download_Image((String[])params);

        }

        /**
         * The stream is closed in the finally block whether decoding worked or failed. Any
         * exception, and any failed decode, gives a null bitmap.
         */
        protected Bitmap download_Image(String... url) {
            Bitmap bm;
            InputStream in = null;
            try {
                in = new URL(url[0]).openStream();
                bm = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
                bm = null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return bm;
        }

        @Override
        protected void onPostExecute(final Object o) {
            setBitmap((Bitmap)o);
        }

        protected void setBitmap(Bitmap b) {
            // getView sets the view's tag to its expected URL. If the row has since been rebound
            // to another channel, this older download is dropped instead of showing the wrong
            // icon.
            if (requestUrl == null || !requestUrl.equals(imageView.getTag())) {
                return;
            }
            imageView.setImageBitmap(null);
            imageView.setImageBitmap(b);
        }
    }
}
