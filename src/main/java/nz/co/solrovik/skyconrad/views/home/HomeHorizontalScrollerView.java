/*
 * Shows one channel's row on the home screen: a channel image button and a horizontally paging
 * list of that channel's events over the next 24 hours. All three constructors inflate the layout
 * and build the adapter through two overridable hooks, getLayoutRes and createAdapter, so a
 * subclass can swap both before any data arrives. setData must be called with a channel before the
 * row means anything. It loads the image, updates the subscription overlay and rebuilds the events
 * list that a tap on the channel image later reads. While attached to a window, the view listens
 * for a colour-change notification and retints the overlay icon.
 */
package nz.co.solrovik.skyconrad.views.home;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.managers.MPXFeedManager;
import nz.co.solrovik.skyconrad.managers.SkyConfigManager;
import nz.co.solrovik.skyconrad.managers.SkyMasterManager;
import nz.co.solrovik.skyconrad.model.Channel;
import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.model.PrecalculatedEventData;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.NotificationCenter;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.video.LiveVideoActivity;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.vod.auth.UserManager;

public class HomeHorizontalScrollerView extends RelativeLayout implements NotificationCenter.NotificationCenterObserver {
    private RecyclerViewPager horizontalScroller;
    private HomeHorizontalAdapter adapter;
    /**
     * Starts empty, so a tap on the channel image before setData returns early instead of failing.
     */
    private ArrayList<Event> events = new ArrayList<>();
    private ImageButton channelImageButton;
    /**
     * Set by setData, and updateSubscriptionState reads its id, so that method must not run before
     * setData.
     */
    private Channel channel;
    private ImageView notSubscribedImage;

    public HomeHorizontalScrollerView(Context context) {
        super(context);
        initViews(context);
    }

    public HomeHorizontalScrollerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public HomeHorizontalScrollerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(final Context context) {
        // Attaching to this view makes the layout's children this view's own, which the
        // findViewById calls below rely on.
        LayoutInflater.from(context).inflate(getLayoutRes(), this, true);
        channelImageButton = findViewById(R.id.channelImage);
        horizontalScroller = findViewById(R.id.horizontalScrollView);
        LinearLayoutManager llm = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        horizontalScroller.setLayoutManager(llm);
        // Called from the constructor, so an override runs before the subclass's own fields are
        // initialised; it should depend only on its argument.
        adapter = createAdapter(context);
        horizontalScroller.setAdapter(adapter);
        notSubscribedImage = findViewById(R.id.notSubscribedImage);
        notSubscribedImage.setImageDrawable(TintedImageView.tintDrawableWithCurrentTintColor(context, getResources().getDrawable(R.drawable.key_epg)));

        // The listener captures the constructor's context, and that is the context
        // LiveVideoActivity.push receives.
        channelImageButton.setOnClickListener(v -> openLiveVideo(context, v));
    }

    private void openLiveVideo(Context context, View v) {
        if (events == null || events.size() < 1) {
            return;
        }
        // The first entry of the list built by setData is the one opened.
        Event event = events.get(0);
        // Looks the channel up from the event's channel id; this local shadows the channel field.
        Channel channel = SkyMasterManager.getInstance(getContext()).mDatabaseManager.getChannelForId(event.channel);
        Log.d("HomeEventCellView: ", "   Channel:" + channel.name);
        SkyEPGApplication.getApplication().trackEvent("Channel", "Tap", channel.name);
        LiveVideoActivity.push(context, event);
    }

    HomeHorizontalAdapter createAdapter(Context context) {
        return new HomeHorizontalAdapter(context, 0);
    }

    public void setData(Channel channel) {
        this.channel = channel;

        // When no URL is known, the button keeps whatever image it already shows.
        final String url = MPXFeedManager.getInstance(getContext()).homeScreenImageUrlForChannelId(this.channel.id);
        if (url != null) {
            Picasso.get()
                    .load(url)
                    .into(channelImageButton);
        }
        updateSubscriptionState();

        // The window is in whole seconds; for example, a synchronised time of 1,700,000,000,000 ms
        // gives a start of 1,700,000,000 and an end of 1,700,086,400.
        int startTimeSeconds = (int) (SkyMasterManager.getSynchronisedDateTime().getTimeInMillis() / 1000);
        int durationSeconds = 86400; // 24 * 60 * 60
        int endTimeSeconds = startTimeSeconds + durationSeconds;
        Event[] adevents = Utils.getEventsFromRealmModel(channel.id, startTimeSeconds, endTimeSeconds);
        for (Event event : adevents) {
            PrecalculatedEventData.createForEvent(event);
        }
        events = new ArrayList<>(Arrays.asList(adevents));
        // Gaps between events are filled first, then the start and end are padded up to
        // endTimeSeconds.
        events = Utils.addFakeEventsToFillGapsInArray(getContext(), events, channel.id);
        events = Utils.addFakeEventsToStartAndEndOfArrayIfNeeded(getContext(), events, endTimeSeconds, channel.id);
        adapter.setData(events);
        adapter.notifyDataSetChanged();
    }

    private void updateSubscriptionState() {
        // The overlay and the 0.6 alpha appear only when user data exists and the channel is not
        // subscribed; with no user data, the row stays fully opaque.
        if (UserManager.getInstance(getContext()).getUserData() != null &&
                !SkyConfigManager.isSubscribedToEventChannel(channel.id, getContext())) {
            notSubscribedImage.setVisibility(View.VISIBLE);
            horizontalScroller.setAlpha(0.6f);
        } else {
            notSubscribedImage.setVisibility(View.INVISIBLE);
            horizontalScroller.setAlpha(1);
        }
    }

    private void onChangeColourNotification(String name, Object uri) {
        notSubscribedImage.setImageDrawable(TintedImageView.tintDrawableWithCurrentTintColor(getContext(), getResources().getDrawable(R.drawable.key_epg)));
    }

    @Override
    protected void onAttachedToWindow() {
        // Registered on attach and removed on detach, so a detached row keeps no registration.
        NotificationCenter.addObserver(this, getResources().getString(R.string.chnage_colour_notfication), this::onChangeColourNotification);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        NotificationCenter.removeObserver(this);
        super.onDetachedFromWindow();
    }

    int getLayoutRes() {
        return R.layout.home_horizontal_scroller;
    }
}
