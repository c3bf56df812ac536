/*
 * Builds a fast-scroll strip for a channel list: the user drags the arrow scroll view, and its
 * offset is mirrored, inverted, onto a second scroll view of stacked channel images, where the
 * image nearest a computed point becomes the selected channel at full opacity while the rest fade
 * with distance. A touch down fades in a dark gradient, the arrows and the channel strip; lifting
 * the finger schedules a snap that fades them out, scrolls to the centre of the selected channel's
 * share and, 300 ms later, reports its index to the delegate. Callers set orientation, call
 * initialise and setChannels before the view's first layout, because a one-shot layout listener
 * builds the dots and images only then. Scroll callbacks, touches and one shared Handler drive the
 * flags isActive, isAnimating, snapPending and isInitialScroll, and cleanUp cancels pending posts
 * and drops the view references.
 */
package nz.co.solrovik.skyconrad.views.events;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.managers.MPXFeedManager;
import nz.co.solrovik.skyconrad.model.Channel;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.views.ScrollViewWithScrollDelegate;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.skyconrad.views.home.FastScrollBarImageView;

public class FastScrollBarView extends FrameLayout implements ScrollViewWithScrollDelegate.ScrollDelegate, TintedImageView.TintedImageViewCallback {

    /**
     * Receives the channel index after a snap; when null, snaps still happen but nobody is told.
     */
    public SCAFastScrollBarDelegate delegate;

    /**
     * The scroll view the user drags; its scroll offset drives the channel strip, the alphas and
     * the arrow state.
     */
    private ScrollViewWithScrollDelegate arrowScrollView;
    private RelativeLayout arrowContentView;
    /**
     * Its height is set in layoutViews to twice the visible height, which is what gives the arrow
     * content room to scroll.
     */
    private View arrowContentViewHeightControlView;
    /**
     * Scrolled by syncChannelScroll to mirror the arrow scroll; its own scroll offset is read when
     * picking the nearest channel.
     */
    private ScrollViewWithScrollDelegate channelScrollView;
    private FrameLayout channelContentView;
    private FrameLayout dotContainer;

    private RelativeLayout arrowContainer;
    private ImageView topArrow;
    private ImageView middleCircle;
    private ImageView bottomArrow;
    private View blackOutView;

    /**
     * True from the touch down that shows the bar until the snap runs.
     */
    private boolean isActive;
    /**
     * True while the blackout fades in or out; blocks a new show on touch down and any arrow
     * movement in updateArrowPositions.
     */
    private boolean isAnimating;
    /**
     * Stays true until the first scrollToMatchChannelEPG call, keeping arrow visibility untouched
     * until the bar has been positioned.
     */
    private boolean isInitialScroll;
    /**
     * Set when the finger lifts while active; cleared by any later touch event or when the edge
     * shortcut in onScrollChanged fires.
     */
    private boolean snapPending;

    /**
     * Distance in pixels (20 dp) the arrows slide; it is also stored as their margin while they
     * are shown.
     */
    private int arrowOffset;
    /**
     * Number of dots chosen by orientation in initialise and drawn by addDots.
     */
    private int dotCount;

    /**
     * Channel last found nearest by updateChannelAlphas; the snap and the arrow visibility both
     * read it.
     */
    private Channel selectedChannel;
    private ArrayList<Channel> channels;

    /**
     * Compared against Configuration orientation constants in initialise, so it must be set before
     * that call.
     */
    public int orientation;

    /**
     * Runs the delayed snap and the delayed delegate notification; cleanUp clears both through it.
     */
    private Handler handler;
    private Runnable selectRunnable;

    private TintedImageView.TintedImageViewCallback tintedImageViewCallback;

    /* -------------------------------------------------------------------------------------------------*/
    /* ------------------------------------- Constructors ----------------------------------------------*/
    /* -------------------------------------------------------------------------------------------------*/

    public FastScrollBarView(Context context) {
        super(context);
        // Every constructor ends here, so all three inflate the same layout and share the same
        // initial state.
        setup(context);
    }

    public FastScrollBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public FastScrollBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    /* -------------------------------------------------------------------------------------------------*/
    /* ------------------------------ TintedImageViewCallback ------------------------------------------*/
    /* -------------------------------------------------------------------------------------------------*/

    @Override
    public void colorChanged() {
        // A tint colour change rebuilds the arrow and circle drawables with the new colour.
        tintArrows();
    }

    /* -------------------------------------------------------------------------------------------------*/
    /* -------------------------------------- Public ---------------------------------------------------*/
    /* -------------------------------------------------------------------------------------------------*/

    public void cleanUp() {
        // Detaching the delegate first stops scroll callbacks from reaching the fields nulled
        // below; afterwards most methods here would hit null, so this must be the last call on the
        // view.
        if (arrowScrollView != null)
            arrowScrollView.delegate = null;
        arrowScrollView = null;
        arrowContentView = null;
        channelScrollView = null;
        channelContentView = null;
        dotContainer = null;
        channels = null;
        arrowContentViewHeightControlView = null;
        arrowContainer = null;
        topArrow = null;
        bottomArrow = null;
        middleCircle = null;
        blackOutView = null;
        if (handler != null) {
            // Passing null removes every post on this handler, both a pending snap and a pending
            // delegate notification.
            handler.removeCallbacksAndMessages(null);
        }
        selectRunnable = null;
        handler = null;
        delegate = null;
        tintedImageViewCallback = null;
        selectedChannel = null;
    }

    /* -------------------------------------------------------------------------------------------------*/
    /* ---------------------------------------- Private ------------------------------------------------*/
    /* -------------------------------------------------------------------------------------------------*/

    private void setup(Context context) {
        // Inflates straight into this FrameLayout, so the lookups below search this view's own
        // children.
        LayoutInflater.from(context).inflate(R.layout.fast_scroll_bar_layout, this, true);

        arrowScrollView = this.findViewById(R.id.arrowScrollView);
        arrowContentView = this.findViewById(R.id.arrowContentView);
        arrowContentViewHeightControlView = this.findViewById(R.id.arrowContentViewHeightControlView);
        channelScrollView = this.findViewById(R.id.channelScrollView);
        channelContentView = this.findViewById(R.id.channelContentView);
        dotContainer = this.findViewById(R.id.dotContainer);
        arrowContainer = this.findViewById(R.id.arrowContainer);
        topArrow = this.findViewById(R.id.topArrow);
        middleCircle = this.findViewById(R.id.middleCircle);
        bottomArrow = this.findViewById(R.id.bottomArrow);
        blackOutView = this.findViewById(R.id.blackOutView);
        // Arrow visibility stays frozen until the first programmatic positioning clears this.
        isInitialScroll = true;

        // The no-argument Handler binds to the looper of the constructing thread, so posted snaps
        // run on that thread.
        handler = new Handler();

        // Fades from opaque black on the left to transparent on the right over the content behind
        // the bar.
        blackOutView.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.BLACK, Color.TRANSPARENT}));
        arrowOffset = (int) Utils.getCertainDPI(context, 20);
        this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself on its first call, so layoutViews runs once, after
                // real sizes exist; channels set after that first layout are never laid out.
                FastScrollBarView.this.removeOnLayoutChangeListener(this);
                layoutViews();
            }
        });

        FastScrollBarView __this__ = this;
        // A single Runnable instance, so removeCallbacks can cancel exactly the pending snap.
        selectRunnable = () -> {
            __this__.snapToSelectedChannel();
        };

        // Arrows start fully transparent until updateArrowVisibility decides on them.
        topArrow.setAlpha(0f);
        bottomArrow.setAlpha(0f);
    }

    private void tintArrows() {
        // Each call builds fresh tinted drawables from the resources rather than retinting the
        // current ones.
        topArrow.setImageDrawable(TintedImageView.tintDrawableWithCurrentTintColor(getContext(), getResources().getDrawable(R.drawable.arrow_up)));
        middleCircle.setImageDrawable(TintedImageView.tintDrawableWithCurrentTintColor(getContext(), getResources().getDrawable(R.drawable.grey_dot_tint)));
        bottomArrow.setImageDrawable(TintedImageView.tintDrawableWithCurrentTintColor(getContext(), getResources().getDrawable(R.drawable.arrow_down)));
    }

    public void onStart() {
        //Reload all channel images
        for (int i = 0; i < channelContentView.getChildCount(); i++) {
            // The cast holds because addChannelImages is the only code shown adding children to
            // channelContentView.
            FastScrollBarImageView fastImageView = (FastScrollBarImageView) channelContentView.getChildAt(i);
            fastImageView.loadImage();
        }
    }

    /**
     * Must run before the first layout: it wires the scroll delegate, so no touches or scrolls
     * reach this view before it, and it sets dotCount, which addDots reads.
     */
    public void initialise() {
        isAnimating = false;
        isActive = false;

        arrowScrollView.delegate = this;

        tintedImageViewCallback = this;

        RelativeLayout.LayoutParams dotContainerParams = (RelativeLayout.LayoutParams) dotContainer.getLayoutParams();

        int margin;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            margin = (int) getResources().getDimension(R.dimen.fastScrollBarDotContainerMarginPortrait);
            // The dot count is kept as a dimension resource and truncated to an int.
            dotCount = (int) getResources().getDimension(R.dimen.fastScrollBarNumberOfDotsPortrait);
        } else {
            margin = (int) getResources().getDimension(R.dimen.fastScrollBarDotContainerMarginLandscape);
            dotCount = (int) getResources().getDimension(R.dimen.fastScrollBarNumberOfDotsLandscape);
        }

        // A negative 20 dp left margin pulls the dots leftwards; top and bottom margins come from
        // the orientation's dimension.
        dotContainerParams.setMargins((int) Utils.getCertainDPI(getContext(), -20), margin, 0, margin);
        dotContainer.setLayoutParams(dotContainerParams);
    }

    /**
     * Linear search by id; returns 0 both for the first channel and for no match, so an unknown id
     * is treated as the first channel.
     */
    private int indexOfChannel(String channelId) {
        int i = 0;
        for (Channel channel : channels) {
            if (channel.id.equals(channelId))
                return i;
            i++;
        }
        return 0;
    }

    public void setChannels(ArrayList<Channel> channels) {
        // The list is only read during the first layout and later lookups; setting it after the
        // first layout does not rebuild the images.
        this.channels = channels;
    }

    private void layoutViews() {
        //Nothing to lay out without channels
        if (channels == null)
            return;

        // Dots and images are rebuilt from scratch, so repeated calls never stack duplicates.
        clearDots();
        addDots();

        clearChannels();
        addChannelImages();

        tintArrows();

        // Heights here come from the finished first layout; with content twice this height the
        // arrow view can scroll by one visible height.
        int initialVisibleSpace = (int) (arrowScrollView.getHeight());

        //Make the arrow content twice the visible height

        RelativeLayout.LayoutParams arrowContentViewHeightControlViewParams = new RelativeLayout.LayoutParams(arrowScrollView.getWidth(), initialVisibleSpace * 2);
        arrowContentViewHeightControlView.setLayoutParams(arrowContentViewHeightControlViewParams);

        RelativeLayout.LayoutParams arrowContainerParams = (RelativeLayout.LayoutParams) arrowContainer.getLayoutParams();
        int leftMargin = arrowContainerParams.leftMargin;
        // Puts the arrow container's centre at one visible height, the middle of the doubled
        // content; for a 600 px view and an 80 px container the top margin is 560.
        arrowContainerParams.setMargins(leftMargin, (int) (initialVisibleSpace - arrowContainer.getHeight() / 2.0), 0, 0);
        arrowContainer.setLayoutParams(arrowContainerParams);

        //Update alphas
        updateChannelAlphas();
    }

    private void clearDots() {
        dotContainer.removeAllViews();
    }

    private void addDots() {
        int height = (int) (getResources().getDimension(R.dimen.fastScrollBarDotHeight));
        int horizontalMargin = (int) (Utils.getCertainDPI(getContext(), 40));

        // Trims half of one channel's share at each end: a 500 px container with 10 channels loses
        // 25 px top and bottom, leaving 450.
        float occupiedSpace = dotContainer.getHeight() - 2 * ((int) (1f / channels.size() * dotContainer.getHeight() / 2f));
        // Gap between dots so they span the occupied space; with 5 dots of 10 px in 450 px,
        // spacing is (450 - 50) / 4 = 100.
        double spacing = (occupiedSpace - dotCount * height) / (dotCount - 1);
        // The first dot starts 5% down; in the example above the dot tops fall at 22.5, 132.5,
        // 242.5, 352.5 and 462.5, truncated to ints.
        double runningAverage = occupiedSpace * .05f;

        for (int i = 0; i < dotCount; i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(R.drawable.grey_dot);

            FrameLayout.LayoutParams layoutParams = new LayoutParams(height, height);
            layoutParams.setMargins(horizontalMargin, (int) runningAverage, 0, 0);
            imageView.setLayoutParams(layoutParams);

            dotContainer.addView(imageView);

            runningAverage += height;
            runningAverage += spacing;
        }
    }

    private void clearChannels() {
        channelContentView.removeAllViews();
    }

    private void addChannelImages() {
        int avgImageHeight = (int) (getResources().getDimension(R.dimen.fastScrollBarChannelHeight));
        // Each image slot is twice as wide as it is tall.
        int avgImageWidth = (int) (avgImageHeight * 2f);
        int padding = (int) (getResources().getDimension(R.dimen.fastScrollBarChannelSpacing));
        int topMargin = 0;

        for (int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            FastScrollBarImageView channelImageView = new FastScrollBarImageView(getContext());
            channelImageView.setAdjustViewBounds(true);
            channelImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            //Set the margins here
            FrameLayout.LayoutParams layoutParams = new LayoutParams(avgImageWidth, avgImageHeight);
            // Images are stacked by top margin; with a 40 px height and 10 px spacing the tops
            // fall at 0, 50, 100 and so on.
            layoutParams.setMargins(0, topMargin, 0, 0);
            channelImageView.setLayoutParams(layoutParams);

            channelContentView.addView(channelImageView);
            channelImageView.channel = channel;

            //Load an image
            channelImageView.imageUrl = MPXFeedManager.getInstance(((Activity) this.getContext()).getApplication()).scrollBarImageUrlForChannelId(channel.id);
            // The tag records the channel's position in the list.
            channelImageView.setTag(i);
            channelImageView.loadImage();

            //Update the top margin
            topMargin += avgImageHeight + padding;
        }

        //Update alphas
        updateChannelAlphas();
    }

    private void syncChannelScroll() {
        //Translate the arrow scroll Y to the channel scroll Y
        float arrowMaxScroll = (float) (arrowContentView.getHeight() - arrowScrollView.getHeight());
        // Converts the arrow scroll to a percentage of its range: a 250 px offset in a 1000 px
        // range gives 25.
        float arrowPercent = (float) ((100.0 / arrowMaxScroll) * arrowScrollView.getScrollY());

        // Clamped to 0..100 so offsets outside the range never push the channel strip past its
        // ends.
        arrowPercent = Math.max(arrowPercent, 0);
        arrowPercent = Math.min(arrowPercent, 100);

        float channelMaxScroll = (float) (channelContentView.getHeight() - channelScrollView.getHeight());
        // Inverted mapping: 25% with a 2000 px channel range scrolls the strip to 2000 - 500 =
        // 1500, so arrow offset 0 shows the bottom of the strip.
        float channelScrollY = (float) (channelMaxScroll - (channelMaxScroll / 100.0) * arrowPercent);

        channelScrollView.scrollTo(0, (int) channelScrollY);
    }

    private void updateChannelAlphas() {
        int arrowPositionY = arrowScrollView.getScrollY() + (int) (0);
        // The comparison point in strip coordinates: with strip offset 1500, strip height 600 and
        // arrow offset 250 it is 1850.
        int channelPositionY = channelScrollView.getScrollY() + channelScrollView.getHeight() - arrowPositionY;

        int actualHeightOfChannel = (int) getResources().getDimension(R.dimen.fastScrollBarChannelHeight);

        //Get the closest to the center
        FastScrollBarImageView closestChannel = null;
        int closestDistance = Integer.MAX_VALUE;

        for (int i = 0; i < channelContentView.getChildCount(); i++) {
            FastScrollBarImageView channelView = (FastScrollBarImageView) channelContentView.getChildAt(i);

            // Uses the configured channel height rather than each view's measured height to find
            // the image's centre.
            int currentDistance = Math.abs(channelPositionY - (int) (channelView.getTop() + (double) actualHeightOfChannel / 2.0));
            // Strict comparison keeps the earlier child when two distances tie.
            if (currentDistance < closestDistance) {
                closestChannel = channelView;
                closestDistance = currentDistance;
            }

            channelView.setAlpha(alphaForDistance(currentDistance));
        }
        if (closestChannel != null) {
            // The nearest image is forced to full opacity whatever alphaForDistance gave it, and
            // becomes the selected channel.
            closestChannel.setAlpha(1.0f);
            selectedChannel = closestChannel.channel;
        }

        // Arrow visibility follows every change of selection.
        updateArrowVisibility();
    }

    private float alphaForDistance(float distance) {
        // Fades over 4.8 channel slots; with a 40 px height and 10 px spacing that is 240 px.
        float fadeDistance = (int) (getResources().getDimension(R.dimen.fastScrollBarChannelHeight)) + (int) (getResources().getDimension(R.dimen.fastScrollBarChannelSpacing));
        fadeDistance *= 4.8f;
        float x = distance / fadeDistance;
        // Computes 1 - x - x²: distance 0 gives 1, x = 0.5 gives 0.25, and the result reaches 0
        // near x = 0.618 and keeps dropping below it.
        return 1 - x * (1 + x);
    }

    public void scrollToMatchChannelEPG(float percent, boolean animated) {
        float heightOfScrollableView = arrowContentView.getHeight() - arrowScrollView.getHeight();
        // Inverted like syncChannelScroll: 0% scrolls to the end of the range and 100% to the top;
        // for a 600 px range, 37.5% gives 600 - 225 = 375.
        int scrollAmount = (int) (heightOfScrollableView - (heightOfScrollableView / 100f) * percent);

        if (animated) {
            arrowScrollView.smoothScrollTo(0, scrollAmount);
        } else {
            arrowScrollView.scrollTo(0, scrollAmount);
        }
        if (isInitialScroll) {
            // Clearing the flag before updating lets updateArrowVisibility act from this call on.
            isInitialScroll = false;
            updateArrowVisibility();
        } else {
            updateArrowVisibility();
        }
    }

    private void updateArrowVisibility() {
        if (isInitialScroll)
            return;

        // Without a selection there is nothing to base the arrows on, so their alpha is left as it
        // was.
        if (selectedChannel == null) return;

        int selectedIndex = indexOfChannel(selectedChannel.id);
        // The first channel hides the top arrow and the last hides the bottom one; a
        // single-channel list hides both because index 0 is also the last.
        if (selectedIndex == 0) {
            topArrow.setAlpha(0f);
        } else
            topArrow.setAlpha(1f);

        if (selectedIndex == channels.size() - 1) {
            bottomArrow.setAlpha(0f);
        } else {
            bottomArrow.setAlpha(1f);
        }
    }

    public float percentScrolledForIndex(int index) {
        Log.d("HomeFragment", "percentScrolledForIndex: " + channels.size() + "  " + index);
        double rangePerChannel = 100.0 / (float) channels.size();
        // Centre of the channel's equal share of 0..100: with 4 channels, index 1 gives 25 + 12.5
        // = 37.5.
        double percent = (float) (rangePerChannel * index) + rangePerChannel / 2.0f;
        return (float) percent;
    }

    /** ------------------------------------- ScrollDelegate ------------------------------------------- **/

    @Override
    public void onScrollChanged(ScrollViewWithScrollDelegate scrollView, int x, int y, int oldX, int oldY) {
        // Only the arrow scroll view drives updates; scrolls of the channel strip are ignored
        // here.
        if (scrollView == arrowScrollView) {
            syncChannelScroll();
            updateChannelAlphas();
            updateArrowPositions();

            //Snap if allowed and at the top or bottom
            float maxScrollArrows = (float) (arrowContentView.getHeight() - arrowScrollView.getHeight());
            // When a released scroll reaches either end, the 400 ms snap is replaced by a 100 ms
            // one; the exact equality means only an offset exactly at 0 or at the range end
            // counts.
            if (snapPending && (y == 0 || y == maxScrollArrows)) {
                //Reset the timer
                snapPending = false;
                handler.removeCallbacks(selectRunnable);
                handler.postDelayed(selectRunnable, 100);
            }
        }
    }

    @Override
    public void scrollViewTouched(MotionEvent motionEvent) {
        //Cancel a pending snap
        int action = motionEvent.getAction();
        // Any touch event drops a pending snap flag, so a new finger on the bar stops the edge
        // shortcut.
        snapPending = false;

        if (action == MotionEvent.ACTION_DOWN) {
            // A down while hidden and idle shows the bar; a down while active, or during a fade,
            // instead cancels a scheduled snap so the user can keep dragging.
            if (!isActive && !isAnimating) {
                isActive = true;
                showScrollBar();
            } else
                handler.removeCallbacks(selectRunnable);
        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            if (isActive) {
                // Lifting or cancelling while active schedules the snap; a down before it fires
                // cancels it.
                snapPending = true;
                scheduleSnap();
            }
        }
    }

    private void scheduleSnap() {
        // The 400 ms delay gives a fling time to settle before the selection is taken.
        handler.postDelayed(selectRunnable, 400);
    }

    private void snapToSelectedChannel() {
        isActive = false;
        hideScrollBar();
        // Needs a non-null selectedChannel; indexOfChannel falls back to 0 for an id not in the
        // list.
        int selectedIndex = indexOfChannel(selectedChannel.id);
        scrollToMatchChannelEPG(percentScrolledForIndex(selectedIndex), true);
        FastScrollBarView __this__ = this;
        // The delegate is told 300 ms later, after the 220 ms hide fades have ended; the index is
        // captured now, so later scrolling does not change it.
        this.handler.postDelayed(() -> {
            __this__.notifyChannelSelected(selectedIndex);
        }, 300);
    }

    private void notifyChannelSelected(int index) {
        // A null delegate means the selection is silently dropped.
        if (delegate != null)
            delegate.scrollBarSelectedChannel(index);
    }

    private void updateArrowPositions() {
        // Skipped during a fade so the arrow slides don't fight the show or hide animations.
        if (isAnimating) return;

        RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topArrow.getLayoutParams();
        RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomArrow.getLayoutParams();

        if (isActive) {
            // The margins double as state: zero means the arrow is at rest, arrowOffset means it
            // has been slid out, so each slide is started at most once per state.
            if (topParams.bottomMargin == 0) {
                //Animate
                showTopArrow();
            }
            if (bottomParams.topMargin == 0) {
                showBottomArrow();
            }
        } else {
            if (topParams.bottomMargin != 0) {
                hideTopArrow();
            }
            if (bottomParams.topMargin != 0) {
                hideBottomArrow();
            }
        }
    }

    /* -------------------------------------------------------------------------------------------------*/
    /* ----------------------------------- Transitions -------------------------------------------------*/
    /* -------------------------------------------------------------------------------------------------*/

    private void showScrollBar() {
        // Cleared only when the blackout fade-in ends.
        isAnimating = true;

        showBlackOut();
        showTopArrow();
        showBottomArrow();
        showChannelScroll();
    }

    private void showBlackOut() {
        // Made visible before the fade so the animation is drawn from alpha 0.
        blackOutView.setVisibility(VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(220L);
        // Fill-after keeps the end alpha once the 220 ms animation finishes.
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation paramAnonymousAnimation) {
                isAnimating = false;
            }

            public void onAnimationRepeat(Animation paramAnonymousAnimation) {
            }

            public void onAnimationStart(Animation paramAnonymousAnimation) {
            }
        });
        blackOutView.startAnimation(alphaAnimation);
    }

    private void showChannelScroll() {
        // Both strip views are made visible again after hideChannelScroll left them invisible.
        channelScrollView.setVisibility(VISIBLE);
        channelContentView.setVisibility(VISIBLE);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(220L);
        alphaAnimation.setFillAfter(true);

        channelScrollView.startAnimation(alphaAnimation);
    }

    private void hideScrollBar() {
        // Cleared only when the blackout fade-out ends.
        isAnimating = true;

        hideBlackOut();
        hideTopArrow();
        hideBottomArrow();
        hideChannelScroll();
    }

    private void showTopArrow() {
        // Slides the top arrow up by arrowOffset, then commits the shift as a bottom margin and
        // clears the animation so the laid-out position matches what was drawn.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -arrowOffset);
        translateAnimation.setDuration(220L);
        translateAnimation.setFillAfter(true);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation paramAnonymousAnimation) {
                RelativeLayout.LayoutParams topArrowParams = (RelativeLayout.LayoutParams) topArrow.getLayoutParams();
                topArrowParams.setMargins(0, 0, 0, arrowOffset);
                topArrow.setLayoutParams(topArrowParams);
                topArrow.setAnimation(null);
            }

            public void onAnimationRepeat(Animation paramAnonymousAnimation) {
            }

            public void onAnimationStart(Animation paramAnonymousAnimation) {
            }
        });
        topArrow.startAnimation(translateAnimation);
    }

    private void hideTopArrow() {
        // Slides the raised top arrow back down by arrowOffset and resets its margin to zero, the
        // resting state.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, arrowOffset);
        translateAnimation.setDuration(220L);
        translateAnimation.setFillAfter(true);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation paramAnonymousAnimation) {
                RelativeLayout.LayoutParams topArrowParams = (RelativeLayout.LayoutParams) topArrow.getLayoutParams();
                topArrowParams.setMargins(0, 0, 0, 0);
                topArrow.setLayoutParams(topArrowParams);
                topArrow.setAnimation(null);
            }

            public void onAnimationRepeat(Animation paramAnonymousAnimation) {
            }

            public void onAnimationStart(Animation paramAnonymousAnimation) {
            }
        });
        topArrow.startAnimation(translateAnimation);
    }

    private void showBottomArrow() {
        // Mirrors the top arrow: slides down by arrowOffset and commits that as a top margin.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, arrowOffset);
        translateAnimation.setDuration(220L);
        translateAnimation.setFillAfter(true);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation paramAnonymousAnimation) {
                RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) bottomArrow.getLayoutParams();
                topParams.setMargins(0, arrowOffset, 0, 0);
                bottomArrow.setLayoutParams(topParams);
                bottomArrow.setAnimation(null);
            }

            public void onAnimationRepeat(Animation paramAnonymousAnimation) {
            }

            public void onAnimationStart(Animation paramAnonymousAnimation) {
            }
        });
        bottomArrow.startAnimation(translateAnimation);
    }

    private void hideBottomArrow() {
        // Slides the lowered bottom arrow back up and resets its margin to zero.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -arrowOffset);
        translateAnimation.setDuration(220L);
        translateAnimation.setFillAfter(true);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation paramAnonymousAnimation) {
                RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) bottomArrow.getLayoutParams();
                topParams.setMargins(0, 0, 0, 0);
                bottomArrow.setLayoutParams(topParams);
                bottomArrow.setAnimation(null);
            }

            public void onAnimationRepeat(Animation paramAnonymousAnimation) {
            }

            public void onAnimationStart(Animation paramAnonymousAnimation) {
            }
        });
        bottomArrow.startAnimation(translateAnimation);
    }

    private void hideBlackOut() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(220L);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation paramAnonymousAnimation) {
                // GONE removes the gradient from layout once faded; this end callback is what lets
                // a new touch down show the bar again.
                blackOutView.setVisibility(GONE);
                isAnimating = false;
            }

            public void onAnimationRepeat(Animation paramAnonymousAnimation) {
            }

            public void onAnimationStart(Animation paramAnonymousAnimation) {
            }
        });
        blackOutView.startAnimation(alphaAnimation);
    }

    private void hideChannelScroll() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(220L);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation paramAnonymousAnimation) {
                // INVISIBLE rather than GONE keeps the strip's size, which the scroll and alpha
                // calculations still read.
                channelContentView.setVisibility(INVISIBLE);
                channelScrollView.setVisibility(INVISIBLE);
            }

            public void onAnimationRepeat(Animation paramAnonymousAnimation) {
            }

            public void onAnimationStart(Animation paramAnonymousAnimation) {
            }
        });
        channelScrollView.startAnimation(alphaAnimation);
    }

    /* -------------------------------------------------------------------------------------------------*/
    /* --------------------------------------- interfaces ----------------------------------------------*/
    /* -------------------------------------------------------------------------------------------------*/

    public interface SCAFastScrollBarDelegate {
        /**
         * The index is a position in the list passed to setChannels.
         */
        void scrollBarSelectedChannel(int index);
    }
}
