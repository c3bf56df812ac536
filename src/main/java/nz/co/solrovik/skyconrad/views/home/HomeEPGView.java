package nz.co.solrovik.skyconrad.views.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

import java.util.ArrayList;
import java.util.Arrays;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.managers.MPXFeedManager;
import nz.co.solrovik.skyconrad.managers.SkyConfigManager;
import nz.co.solrovik.skyconrad.managers.SkyMasterManager;
import nz.co.solrovik.skyconrad.model.Channel;
import nz.co.solrovik.skyconrad.model.ChannelGroup;
import nz.co.solrovik.skyconrad.model.PrecalculatedEventData;
import nz.co.solrovik.skyconrad.utils.NotificationCenter;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SettingSharedPrefData;
import nz.co.solrovik.skyconrad.video.MinuteHandler;
import nz.co.solrovik.skyconrad.views.TintedImageView;

import timber.log.Timber;

/**
 * Vertical pager over the channel group's channels, addressed through the adapter's infinite
 * positions. Listeners always receive real channel indexes, and rows refresh each minute while
 * attached.
 */
public class HomeEPGView extends RelativeLayout implements NotificationCenter.NotificationCenterObserver, MinuteHandler.MinuteCallback, TintedImageView.TintedImageViewCallback {

    private RecyclerViewPager viewPager;
    private HomeVerticalAdapter adapter;
    private ArrayList<Channel> channels;
    private MinuteHandler minuteHandler;

    private boolean initialScrollPending = true;
    private boolean userScrolling;
    private OnEPGViewScrolledListener scrolledListener;

    public HomeEPGView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // loadChannels must run before setupViews, which hands the channel list to the adapter.
        loadChannels();
        setupViews();
    }

    public HomeEPGView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadChannels();
        setupViews();
    }

    public HomeEPGView(Context context) {
        super(context);
        loadChannels();
        setupViews();
    }

    private void loadChannels() {
        PrecalculatedEventData.clearPrecalculatedData();
        ChannelGroup channelGroup = MPXFeedManager.getInstance(getContext()).skyGOChannelGroup();
        channels = new ArrayList<>(Arrays.asList(SkyMasterManager.getInstance(getContext()).getChannelsInChannelGroupFromDatabase(channelGroup)));
    }

    private void setupViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.home_epg_custom_layout, this, true);
        viewPager = findViewById(R.id.verticalScrollViewContentView);
        viewPager.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new HomeVerticalAdapter(getContext(), 0);
        adapter.setData(channels);
        viewPager.setAdapter(adapter);
        // Runs after the adapter is set, because converting to an infinite position goes through
        // the adapter.
        restoreLastWatchedChannel();
    }

    private void restoreLastWatchedChannel() {
        //Updating scrolling position to the last playing channel.
        //Scroll to last saved "Last Watched Channel" when the screen is loaded.
        String lastWatchedChannelId = SettingSharedPrefData.loadLastChannelWatchedId(getContext());
        if (lastWatchedChannelId == null) {
            //If there is no "Last Watched Channel" then take default channel id.
            lastWatchedChannelId = SkyConfigManager.defaultChannelID;
        }

        //Finding the index of the channel in the channels list that needs to be selected.
        int index = indexOfChannel(channels, lastWatchedChannelId);

        //Getting the actual index of the item in the infinite scroll.
        if (index == -1) { //index == -1 if last watched channel is not available
            // Falls back to the first channel when neither the saved id nor the default id is in
            // the list.
            index = 0;
        }
        final int position = toInfinitePosition(index);

        //Finally the selected channel is scrolled into view.
        viewPager.scrollToPosition(position);

        // Added after the initial scrollToPosition. The first onScrolled from that layout pass has
        // no drag, so initialScrollPending is what lets it report the restored channel.
        this.viewPager.addOnScrollListener(new RecyclerView.OnScrollListener() {

            /**
             * Callback method to be invoked when RecyclerView's scroll state changes.
             *
             * @param recyclerView The RecyclerView whose scroll state has changed.
             * @param newState     The updated scroll state. One of {@link #SCROLL_STATE_IDLE},
             *                     {@link #SCROLL_STATE_DRAGGING} or {@link #SCROLL_STATE_SETTLING}.
             */
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                Timber.d("onScrollStateChanged newState = " + newState);
                // SETTLING leaves the flag unchanged, so a fling after a drag still counts as user
                // scrolling until the pager goes idle.
                if (RecyclerView.SCROLL_STATE_DRAGGING == newState) {
                    userScrolling = true;
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    userScrolling = false;
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            /**
             * Callback method to be invoked when the RecyclerView has been scrolled. This will be
             * called after the scroll has completed.
             * <p>
             * This callback will also be called if visible item range changes after a layout
             * calculation. In that case, dx and dy will be 0.
             *
             * @param recyclerView The RecyclerView which scrolled.
             * @param dx           The amount of horizontal scroll.
             * @param dy           The amount of vertical scroll.
             */
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Timber.d("onScrolled getCurrentPosition = " + adapter.getRealCurrentItemIndex(viewPager.getCurrentPosition()));
                // Programmatic scrollTo calls are not reported back unless a drag is in progress.
                // If no listener is set yet, the initial report stays pending until a later
                // scroll.
                if (scrolledListener != null && (userScrolling || initialScrollPending)) {
                    //When scrolled by user or first time into view.
                    //Then inform that user has scrolled to new item
                    scrolledListener.scrollToPosition(adapter.getRealCurrentItemIndex(viewPager.getCurrentPosition()));
                    initialScrollPending = false;
                }
            }
        });
    }

    private int toInfinitePosition(int position) {
        return adapter.getInfiniteCurrentItemIndex(position);
    }

    public void setOnEPGViewScrolledListener(OnEPGViewScrolledListener scrolledListener) {
        this.scrolledListener = scrolledListener;
    }

    private int indexOfChannel(ArrayList<Channel> channels, String lastWatchedChannelId) {
        for (int i = 0, size = channels.size(); i < size; i++) {
            // Returns the first channel with a matching id.
            if (channels.get(i).id.equals(lastWatchedChannelId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void colorChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * index is a real channel index, not an infinite position.
     */
    public void scrollTo(int index, boolean animated) {
        if (animated) {
            viewPager.smoothScrollToPosition(toInfinitePosition(index));
        } else {
            viewPager.scrollToPosition(toInfinitePosition(index));
        }
    }

    @Override
    public void onMinute() {
        Timber.d("onMinute");
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new handler is created on each attach and stopped on detach, so ticks only arrive
        // while attached.
        minuteHandler = new MinuteHandler(this);
        minuteHandler.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Relies on onAttachedToWindow having run first to create the handler.
        minuteHandler.stop();
    }

    public interface OnEPGViewScrolledListener {
        void scrollToPosition(int position);
    }
}
