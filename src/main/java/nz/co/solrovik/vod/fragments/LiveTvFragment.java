/*
 * Shows the live TV screen: a channel guide view and a fast scroll bar over the same channel list,
 * kept in step through callbacks to this fragment, plus tinted corner triangles and a tips
 * overlay. The channel to focus comes from the arguments or, failing that, the last watched
 * channel saved in settings, and its index sets the guide's starting scroll. When asked to open
 * playback on first creation, it picks the first event on that channel in the next 24 hours, or a
 * placeholder event. If the user may play it, live video is launched a second later.
 */
package nz.co.solrovik.vod.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import java.util.ArrayList;
import java.util.Arrays;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.managers.MPXFeedManager;
import nz.co.solrovik.skyconrad.managers.SCAManager;
import nz.co.solrovik.skyconrad.managers.SkyMasterManager;
import nz.co.solrovik.skyconrad.model.Channel;
import nz.co.solrovik.skyconrad.model.ChannelGroup;
import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.model.PrecalculatedEventData;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SettingSharedPrefData;
import nz.co.solrovik.skyconrad.video.LiveVideoActivity;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.skyconrad.views.events.FastScrollBarView;
import nz.co.solrovik.skyconrad.views.home.HomeEPGView;

import timber.log.Timber;

public class LiveTvFragment extends Fragment implements FastScrollBarView.SCAFastScrollBarDelegate, HomeEPGView.OnEPGViewScrolledListener {
    public static final String TAG = LiveTvFragment.class.getSimpleName();
    /**
     * Argument key for the id of the channel to focus; an absent or empty value falls back to the
     * last watched channel.
     */
    public static final String EXTRA_SELECTED_CHANNEL = "extra.selected.channel";
    /**
     * Argument key that asks for playback of the selected channel's first event on first creation.
     */
    public static final String EXTRA_IS_OPEN_PLAYBACK = "extra.is.open.playback";

    public FastScrollBarView fastScrollBar;
    public HomeEPGView homeEPG;

    /**
     * Empty means no channel was chosen; indexOfChannel then maps it to index 0.
     */
    private String selectedChannelId = "";
    private boolean openPlayback = false;

    private RelativeLayout loadingFloodView;

    /**
     * Latest known screen orientation, read by revealTrianglesIfNeeded and updated on
     * configuration changes.
     */
    private int orientation;

    private boolean trianglesHidden;
    private TintedImageView topTriangle;
    private TintedImageView bottomTriangle;

    private RelativeLayout tipsContainer;
    /**
     * Logical state of the tips overlay; flipped at the start of a toggle, before its fade ends.
     */
    private boolean tipsShown = false;

    public LiveTvFragment() {
    }

    public static LiveTvFragment newInstance() {
        return new LiveTvFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            selectedChannelId = getArguments().getString(EXTRA_SELECTED_CHANNEL, "");
            openPlayback = getArguments().getBoolean(EXTRA_IS_OPEN_PLAYBACK, false);
        }

        // The saved id fills in only when the arguments gave no channel, so an explicit argument
        // always takes priority.
        String lastChannelWatchedId = SettingSharedPrefData.loadLastChannelWatchedId(getContext());
        if (TextUtils.isEmpty(selectedChannelId) && !TextUtils.isEmpty(lastChannelWatchedId)) {
            selectedChannelId = lastChannelWatchedId;
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {

        Log.d("TestHomeFragment", "Creating Fragments View");

        View v = inflater.inflate(R.layout.fragment_live_tv, container, false);

        SkyEPGApplication.getApplication().trackScreenView("Live TV Screen");

        Log.d("TestHomeFragment", "Finished SetUp() ..........................");

        topTriangle = v.findViewById(R.id.topTriangle);
        bottomTriangle = v.findViewById(R.id.bottomTriangle);
        topTriangle.allowPressAndSelect = bottomTriangle.allowPressAndSelect = false;

        tipsContainer = v.findViewById(R.id.tipsImageContainer);
        // The overlay starts hidden and not clickable so it does not catch taps until toggleTips
        // fades it in.
        tipsContainer.setClickable(false);
        tipsContainer.setGravity(Gravity.CENTER);
        InstrumentationCallbacks.setOnClickListenerCalled(tipsContainer, view -> onTipsContainerClicked(view));

        ImageView tipsButton = v.findViewById(R.id.tipsButton);
        InstrumentationCallbacks.setOnClickListenerCalled(tipsButton, view -> onTipsButtonClicked(view));
        RelativeLayout tipsAnimationViews = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_tips, null);
        tipsContainer.addView(tipsAnimationViews);
        tipsContainer.setVisibility(View.INVISIBLE);

        // Needs topTriangle and bottomTriangle found above, or it would fail on null views.
        setupTriangles();

        fastScrollBar = v.findViewById(R.id.fastScrollBar);
        fastScrollBar.delegate = this;
        fastScrollBar.orientation = getResources().getConfiguration().orientation;
        fastScrollBar.initialise();

        PrecalculatedEventData.clearPrecalculatedData();
        ChannelGroup channelGroup = MPXFeedManager.getInstance(getContext()).skyGOChannelGroup();
        // The database returns an array; it is copied into an ArrayList for setChannels and
        // indexOfChannel.
        ArrayList<Channel> channels = new ArrayList<>(Arrays.asList(SkyMasterManager.getInstance(getContext()).getChannelsInChannelGroupFromDatabase(channelGroup)));
        fastScrollBar.setChannels(channels);

        // Skipped when the fragment is restored from saved state, so a rotation or recreation does
        // not start playback again.
        if (openPlayback && savedInstanceState == null) {

            // Times are in whole seconds: the window runs from the synchronised current time to
            // 86,400 s later, e.g. start 1,000,000 gives end 1,086,400.
            int startTime = (int) (SkyMasterManager.getSynchronisedDateTime().getTimeInMillis() / 1000);
            int endTime = startTime + (24 * 60 * 60);
            Event[] availableEvents = Utils.getEventsFromRealmModel(selectedChannelId, startTime, endTime);

            Event eventToPlay;
            // The first event returned is played; if the channel has none in the window, a
            // placeholder event spanning the same window is used.
            if (availableEvents.length > 0) {
                eventToPlay = availableEvents[0];
            } else {
                eventToPlay = Utils.fakeEvent(getContext(), startTime, endTime, selectedChannelId);
            }

            Event finalEventToPlay = eventToPlay;
            // Playback is queued only when this call returns true, and then runs about one second
            // later on the scroll bar's message queue.
            if (SCAManager.informUserIfCannotPlayEvent(getContext(), finalEventToPlay)) {
                fastScrollBar.postDelayed(() -> playEvent(finalEventToPlay), 1000);
            }
        }

        homeEPG = v.findViewById(R.id.homeEPG);
        homeEPG.setOnEPGViewScrolledListener(this);
        // An unknown or empty channel id gives index 0, so the guide opens at the first channel,
        // without animation.
        int indexOfSelectedChannel = indexOfChannel(channels, selectedChannelId);
        homeEPG.scrollTo(indexOfSelectedChannel, false);

        loadingFloodView = v.findViewById(R.id.loadingFlood);
        // An empty tag keeps getTag() non-null, so the equals check in toggleTips cannot throw.
        loadingFloodView.setTag("");

        trianglesHidden = false;

        // Captured here because revealTrianglesIfNeeded acts only in landscape.
        orientation = getResources().getConfiguration().orientation;
        revealTrianglesIfNeeded();

        return v;
    }

    private void onTipsContainerClicked(View view) {
        toggleTips();
    }

    private void onTipsButtonClicked(View view) {
        toggleTips();
    }

    private void playEvent(Event event) {
        LiveVideoActivity.push(getActivity(), event);
    }

    // [used to set tint on triangles at startup]
    public void setupTriangles() {

        // Re-tints the drawable already in the view, or the packaged triangle image when the view
        // has none, with the current tint colour.
        if (topTriangle.getDrawable() != null) {
            topTriangle.setImageDrawable(TintedImageView.tintDrawableWithCurrentTintColor(getActivity(), topTriangle.getDrawable()));
        } else {
            topTriangle.setImageDrawable(TintedImageView.tintDrawableWithCurrentTintColor(getActivity(), getResources().getDrawable(R.drawable.top_triangle)));
        }

        if (bottomTriangle.getDrawable() != null) {
            bottomTriangle.setImageDrawable(TintedImageView.tintDrawableWithCurrentTintColor(getActivity(), bottomTriangle.getDrawable()));
        } else {
            bottomTriangle.setImageDrawable(TintedImageView.tintDrawableWithCurrentTintColor(getActivity(), getResources().getDrawable(R.drawable.bottom_triangle)));
        }

        Context context = getContext();
        // Click handling is attached only when the host implements the tint callback, which also
        // makes the cast in onTriangleClicked hold.
        if (context instanceof TintedImageView.TintedImageViewCallback) {
            View.OnClickListener onClickListener = view -> onTriangleClicked(context, view);
            // Raises the top triangle above its siblings in drawing order.
            topTriangle.bringToFront();
            InstrumentationCallbacks.setOnClickListenerCalled(topTriangle, onClickListener);
            InstrumentationCallbacks.setOnClickListenerCalled(bottomTriangle, onClickListener);
        }
    }

    private static void onTriangleClicked(Context context, View view) {
        // Both triangles share this handler; each tap advances the tint colour through the host
        // callback.
        TintedImageView.incrementTintColor(context, (TintedImageView.TintedImageViewCallback) context);
    }

    private void revealTrianglesIfNeeded() {
        // Acts only in landscape with hidden triangles; the flag is cleared first so repeated
        // calls show them just once.
        if ((orientation == Configuration.ORIENTATION_LANDSCAPE) && trianglesHidden) {
            Log.d("Synopsis", " trianglesAreHidden == true");
            trianglesHidden = false;
            showTriangles(false);
        }
    }

    /**
     * Displays Triangles at the top and bottom corners of the screen.
     *
     * @param animate when true will reveal the triangles with animation.
     *                when false will reveal the triangles without animation.
     */
    private void showTriangles(boolean animate) {

        topTriangle.setVisibility(View.VISIBLE);
        bottomTriangle.setVisibility(View.VISIBLE);

        // Starts the top triangle one own height above its place and moves it down to rest; before
        // layout getHeight() is 0, so there is no offset.
        TranslateAnimation slideUp = new TranslateAnimation(0, 0, -topTriangle.getHeight(), 0);
        // Fill-after keeps the end position; a duration of 0 places the triangle at once.
        slideUp.setFillAfter(true);
        if (animate) {
            slideUp.setDuration(300);
        } else {
            slideUp.setDuration(0);
        }
        topTriangle.startAnimation(slideUp);

        // The bottom triangle starts one own height below its place and rises into it.
        TranslateAnimation slideDown = new TranslateAnimation(0, 0, bottomTriangle.getHeight(), 0);
        slideDown.setFillAfter(true);
        if (animate) {
            slideDown.setDuration(300);
        } else {
            slideDown.setDuration(0);
        }
        bottomTriangle.startAnimation(slideDown);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the orientation is recorded; the triangles react to it the next time
        // revealTrianglesIfNeeded runs.
        orientation = newConfig.orientation;
    }

    private void toggleTips() {

        // A loading overlay tagged "open" is faded out over 100 ms first, whatever the tips state.
        if (loadingFloodView.getTag().equals("open")) {
            AlphaAnimation animation = new AlphaAnimation(1, 0);
            animation.setDuration(100);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clears the overlay's content and tag once faded, so the next toggle skips
                    // this branch.
                    loadingFloodView.removeAllViews();
                    loadingFloodView.setTag("");
                }

            });
            RelativeLayout floodView = loadingFloodView.findViewById(R.id.loadingFlood);
            floodView.startAnimation(animation);
        }

        if (tipsShown) {
            // The flag flips now, not when the fade ends, so a tap during the 200 ms fade reverses
            // the toggle at once.
            tipsShown = false;
            AlphaAnimation animation = new AlphaAnimation(1, 0);
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hidden and made unclickable only after the fade, so the fade stays visible
                    // and taps no longer reach the overlay afterwards.
                    tipsContainer.setVisibility(View.INVISIBLE);
                    tipsContainer.setClickable(false);
                }
            });
            tipsContainer.startAnimation(animation);

        } else {
            SkyEPGApplication.getApplication().trackEvent("Tips", "Tap", "VOD Tracking");
            tipsShown = true;

            // Text and swipe icons are re-tinted on each show so they match the current tint
            // colour, which the triangles can change.
            RelativeLayout animationContainer = tipsContainer.findViewById(R.id.tipsContainer);

            TextView upText = animationContainer.findViewById(R.id.upText1);
            upText.setTextColor(TintedImageView.getCurrentTintColor());
            // Only the word TO is forced to white; the rest keeps the tint colour set above.
            upText.setText(Html.fromHtml("SWIPE UP <font color='#ffffff'>TO</font>"));
            TextView leftText = animationContainer.findViewById(R.id.leftText1);
            leftText.setTextColor(TintedImageView.getCurrentTintColor());
            leftText.setText(Html.fromHtml("SWIPE LEFT <font color='#ffffff'>TO</font>"));

            ImageView upSwipe = animationContainer.findViewById(R.id.upSwipe);
            ImageView leftSwipe = animationContainer.findViewById(R.id.leftSwipe);

            Drawable tintThis = getResources().getDrawable(R.drawable.tips_swipe);
            tintThis = TintedImageView.tintDrawableWithCurrentTintColor(getActivity(), tintThis);
            upSwipe.setImageDrawable(tintThis);
            leftSwipe.setImageDrawable(tintThis);

            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tipsContainer.setVisibility(View.VISIBLE);
                    // Made clickable at the end so a tap on the overlay calls toggleTips to close
                    // it.
                    tipsContainer.setClickable(true);
                }
            });
            tipsContainer.startAnimation(animation);
        }
    }

    /**
     * Linear search by id; returns 0, not -1, when no channel matches or the list is empty.
     */
    private int indexOfChannel(ArrayList<Channel> channels, String channelId) {
        int count = channels.size();
        for (int i = 0; i < count; i++) {
            if (channels.get(i).id.equals(channelId)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void scrollToPosition(final int positionToScrollTo) {
        // Waits 100 ms on the UI queue, then converts the position to a percentage and moves the
        // scroll bar, without animation, to match.
        tipsContainer.postDelayed(() -> scrollToChannel(positionToScrollTo), 100);
    }

    private void scrollToChannel(int positionToScrollTo) {
        float percent = fastScrollBar.percentScrolledForIndex(positionToScrollTo);
        Timber.d("percentScrolledForIndex = " + percent);
        fastScrollBar.scrollToMatchChannelEPG(percent, false);
    }

    @Override
    public void scrollBarSelectedChannel(int position) {
        // The reverse direction of scrollToPosition: a channel position moves the guide, without
        // animation.
        homeEPG.scrollTo(position, false);
    }
}
