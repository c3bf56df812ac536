/*
 * Shows the detail screen for one on-demand title or season, and lets the user play, download and
 * add it to the watchlist. onCreate loads the content and an optional episode from Realm by the
 * ids in the launching intent. It then binds the header, episode list and more-from-channel row,
 * and hooks a Realm listener on bookmarks that keeps the play button's resume progress current.
 * Each onResume subscribes to the download manager's stream and filters it to this content; the
 * filtered list drives offline playback, the download button or state view, and the per-episode
 * download badges. Playback always tries a finished offline download first, then falls back to
 * streaming after network and subscription checks. Downloads go through startDownload, which
 * blocks back navigation and shows a loading dialog until the queueing call succeeds, fails or the
 * screen pauses.
 */
package nz.co.solrovik.vod.ui.programdetails;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import nz.co.solrovik.androidutils.ui.SimpleDialogFragment;
import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.SkyConradActivity;
import nz.co.solrovik.skyconrad.activities.settings.DownloadSettingsActivity;
import nz.co.solrovik.skyconrad.managers.DrmResetManager;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.ConnectionStateMonitorKt;
import nz.co.solrovik.skyconrad.utils.LogUtils;
import nz.co.solrovik.skyconrad.utils.SkyHelper;
import nz.co.solrovik.skyconrad.utils.UICommons;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.utils.VODUtils;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;
import nz.co.solrovik.skyconrad.views.SCALoadingDialog;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.vod.auth.UserManager;
import nz.co.solrovik.vod.data.dao.BookmarkDao;
import nz.co.solrovik.vod.data.dao.ContentDao;
import nz.co.solrovik.vod.data.dao.SubContentDao;
import nz.co.solrovik.vod.data.model.Bookmark;
import nz.co.solrovik.vod.data.model.Content;
import nz.co.solrovik.vod.data.model.StringWrapper;
import nz.co.solrovik.vod.data.model.SubContent;
import nz.co.solrovik.vod.download2go.DownloadDTO;
import nz.co.solrovik.vod.download2go.DownloadErrorHelperKt;
import nz.co.solrovik.vod.download2go.DownloadException;
import nz.co.solrovik.vod.download2go.DownloadManager;
import nz.co.solrovik.vod.download2go.DownloadRequestDTO;
import nz.co.solrovik.vod.download2go.DownloadSettingsManager;
import nz.co.solrovik.vod.download2go.DownloadUtilsKt;
import nz.co.solrovik.vod.download2go.MetaData;
import nz.co.solrovik.vod.download2go.Reason;
import nz.co.solrovik.vod.player.drm.Drm3322Exception;
import nz.co.solrovik.vod.player.drm.Drm3323Exception;
import nz.co.solrovik.vod.ui.downloads.DownloadStateView;
import nz.co.solrovik.vod.ui.downloads.models.DownloadItemsKt;
import nz.co.solrovik.vod.ui.home.NavigationTarget;
import nz.co.solrovik.vod.ui.home.VODHomeActivity;
import nz.co.solrovik.vod.ui.home.adapters.ContentListAdapter;
import nz.co.solrovik.vod.ui.managers.VODChannelManager;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

public class ProgramDetailsActivity extends SkyConradActivity implements ContentListAdapter.ContentClickListener,
        EpisodesRecyclerAdapter.ItemClickListener {
    private static final String TAG = "ProgramDetailsActivity";

    /**
     * Created in onCreate and reused to build download metadata and to start offline playback.
     */
    private ContentDao contentDao;
    private Content content;
    /**
     * Other titles for the same channel; null or empty leaves the more-from-channel section in its
     * layout default.
     */
    private RealmResults<Content> sameChannelContents;
    /**
     * Episode whose details are shown and which play and download act on; onCreate sets a default
     * when the content has episodes, so it is non-null whenever hasEpisodes() is true.
     */
    private SubContent episode;
    /**
     * Live Realm results for this season or title; its change listener re-runs
     * updatePlayButtonState and is removed in onDestroy.
     */
    private RealmResults<Bookmark> bookmarks;
    /**
     * Set from the intent and cleared on recreation, so a rotated screen does not start playback
     * again; consumed once the first download list arrives.
     */
    private boolean autoPlay;
    private DownloadManager downloadManager;
    private DownloadSettingsManager downloadSettingsManager;

    private TintedImageView downloadButton;
    private TextView subTitleView;
    private TextView durationView;
    private TextView ratingView;
    private ProgressBar progressBar;
    private Button playButton;
    private ViewGroup rootView;
    private EpisodesRecyclerAdapter episodesAdapter;
    /**
     * True from startDownload until resetDownloadState; while set, onBackPressed does nothing.
     */
    private boolean downloadInProgress;
    /**
     * Null until the first emission of the download stream after onResume, and until then offline
     * playback and download-state refreshes are skipped.
     */
    private List<DownloadDTO> downloadList;
    /**
     * Index into sortedEpisodes() of the episode whose download waits on the Wi-Fi-only dialog, or
     * -1 from indexOf when it is not found; kept across recreation via the saved state bundle.
     */
    private int downloadPosition;
    private TextView synopsisView;
    /**
     * The in-flight queueing request; disposed and cleared by resetDownloadState.
     */
    private Disposable downloadSubscription;
    private DownloadStateView downloadStateView;
    private Button watchListButton;
    /**
     * Held in a field so one function instance serves both the dialog opened by showWifiOnlyDialog
     * and the listener reattached in onCreate to a dialog that survived recreation.
     */
    private final Function1<? super Boolean, Unit> wifiDialogCallback = this::onWifiDialogResult;
    /**
     * Routes taps in the download state view to the same handlers the episode rows use;
     * playContent ignores the id and opens the downloads screen instead of playing here.
     */
    private final DownloadStateView.ContentCallback downloadStateCallback = new DownloadStateView.ContentCallback() {
        @Override
        public void playContent(@NotNull String contentId) {
            openDownloads();
        }

        @Override
        public void pauseDownload() {
            onClickPause();
        }

        @Override
        public void resumeDownload() {
            onClickResume();
        }

        @Override
        public void errorCallback(@NotNull String contentId) {
            onClickDownloadError(contentId);
        }
    };

    /**
     * Start activity
     *
     * @param context      context
     * @param contentId    content id
     * @param subContentid sub content id
     */
    public static void push(Context context, String contentId, String subContentid, boolean isAutoPlay) {
        // The extra keys here must match those read in onCreate; an empty sub-content id counts as
        // no episode there, because it is tested with TextUtils.isEmpty.
        Intent intent = new Intent(context, ProgramDetailsActivity.class);
        Bundle b = new Bundle();
        b.putString("contentid", contentId);
        b.putString("subContentid", subContentid);
        b.putBoolean("isAutoPlay", isAutoPlay);
        intent.putExtras(b);
        context.startActivity(intent);
    }

    /**
     * Start activity
     * @param context   context
     * @param contentId content id
     */
    public static void push(Context context, String contentId) {
        // Passes an empty episode id and no autoplay, so onCreate picks the default episode when
        // the content has any.
        push(context, contentId, "", false);
    }
    
    /////////////////////////////////
    ///  MARK: - Activity stuff //
    /////////////////////////////////
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_details);

        Log.d("Analytics", "Before Screen veiw event");

        SkyEPGApplication.getApplication().trackScreenView("On Demand Detail Screen");
        TintedImageView closeButton = findViewById(R.id.close_button);
        View carouselContainerView = findViewById(R.id.carosalContainer);
        View moreProgramsView = findViewById(R.id.moreProgramsView);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Tints the back arrow with the current theme tint, so it matches the play button and
        // progress bar.
        Drawable backArrow = getResources().getDrawable(R.drawable.back_arrow_white);
        backArrow.setColorFilter(TintedImageView.getCurrentTintColor(), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backArrow);
        // The close button only finishes the screen, so it keeps no pressed or selected look.
        closeButton.allowPressAndSelect = false;
        contentDao = new ContentDao();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String contentId = extras.getString("contentid");
            if (!TextUtils.isEmpty(contentId)) {
                // Everything after the extras block reads content without a null check, so callers
                // are expected to pass an id that resolves.
                content = contentDao.viewById(contentId);
            }
            SubContentDao subContentDao = new SubContentDao();
            String subContentId = extras.getString("subContentid");
            if (!TextUtils.isEmpty(subContentId)) {
                episode = subContentDao.viewById(subContentId);
            }
            autoPlay = extras.getBoolean("isAutoPlay");
        }
        // A non-null saved state means the activity was recreated; the pending download index is
        // restored and autoplay is dropped so playback is not started twice.
        if (savedInstanceState != null) {
            downloadPosition = savedInstanceState.getInt("downloadpos");
            Timber.d("Ignore autoplay");
            autoPlay = false;
        }
        rootView = findViewById(android.R.id.content);
        playButton = findViewById(R.id.playButton);
        watchListButton = findViewById(R.id.watchListButton);
        TextView textProgTitle = findViewById(R.id.textProgramTitle);
        subTitleView = findViewById(R.id.textProgramSubTitle);
        durationView = findViewById(R.id.textViewduration);
        TextView textGenre = findViewById(R.id.textViewGenre);
        ratingView = findViewById(R.id.textViewRating);
        progressBar = findViewById(R.id.playProgressBar);
        synopsisView = findViewById(R.id.textViewSynopsis);
        TextView textEpisodes = findViewById(R.id.textViewEpisodes);
        TextView textMorePrograms = findViewById(R.id.textViewMorePrograms);

        ImageView thumbnailImage = findViewById(R.id.carousalImage);
        ImageView channelLogoImage = findViewById(R.id.channelLogo);
        RecyclerView episodesRecyclerView = findViewById(R.id.episodesRecyclerView);
        downloadStateView = findViewById(R.id.downloadStateView);
        downloadButton = findViewById(R.id.download_button);

        Typeface euclidFont = SkyHelper.getEuclidFont(this.getApplicationContext());

        textProgTitle.setTypeface(euclidFont);
        subTitleView.setTypeface(euclidFont);
        textEpisodes.setTypeface(euclidFont);
        textMorePrograms.setTypeface(euclidFont);

        // Builds a two-layer progress drawable: a grey background with a tint-coloured fill on
        // top, clipped from the left so the bar's level reveals it left to right.
        GradientDrawable colorDrawable = new GradientDrawable();
        colorDrawable.setColor(TintedImageView.getCurrentTintColor());
        // Despite its name, this holds the ClipDrawable orientation constant, not a width.
        int width = ClipDrawable.HORIZONTAL;
        ClipDrawable clipDrawable = new ClipDrawable(colorDrawable, Gravity.LEFT, width);

        GradientDrawable bGdrawable = new GradientDrawable();
        bGdrawable.setColor(getResources().getColor(R.color.progress_background_grey));

        Drawable[] layers = new Drawable[2];
        layers[0] = bGdrawable;
        layers[1] = clipDrawable;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        progressBar.setProgressDrawable(layerDrawable);

        playButton.getBackground().setColorFilter(TintedImageView.getCurrentTintColor(), PorterDuff.Mode.SRC_ATOP);
        // Must run after watchListButton is found and content is loaded, because it reads both.
        bindWatchListButton();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int screenWidth = displayMetrics.widthPixels;

        //Load defualt content Info
        if (episode == null && hasEpisodes()) {
            selectDefaultEpisode();
        }
        BookmarkDao bookmarkDao = new BookmarkDao();
        // Seasons read bookmarks by season id so every episode's bookmark is available; plain
        // titles read them by content id.
        if (hasEpisodes()) {
            bookmarks = bookmarkDao.getBookmarksBySeasonId(content.getId());
        } else {
            bookmarks = bookmarkDao.getBookmarksByContentId(content.getId());
        }
        if (bookmarks != null) {
            bookmarks.addChangeListener(this::onBookmarksChanged);
        }
        updatePlayButtonState();

        // height = width * 0.5638
        int thumbnailHeight = (int) (screenWidth * 0.5638889074325562);
        thumbnailImage.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, thumbnailHeight));

        String carouselURL = VODUtils.getImageURL(content.getLandscapeImageURL(), "ProductDetailTab");

        Picasso
                .get()
                .load(carouselURL)
                .placeholder(R.drawable.carosal_placeholder)
                .error(R.drawable.carosal_placeholder)
                .fit()
                .into(thumbnailImage);

        String channelLogoURL = null;

        if (!TextUtils.isEmpty(content.getChannelNumber())) {
            channelLogoURL = VODUtils.getChannelLogoURL(
                    VODChannelManager.getInstance().getChannelLogoURLForChannelNumber(content.getChannelNumber()), "Feed1ChannelTab");
        }

        // An empty URL becomes null because Picasso rejects an empty path but shows the
        // placeholder for a null one.
        if (TextUtils.isEmpty(channelLogoURL)) {
            channelLogoURL = null;
        }

        Picasso
                .get()
                .load(channelLogoURL)
                .placeholder(R.drawable.logo_placeholder)
                .error(R.drawable.logo_placeholder)
                .fit()
                .into(channelLogoImage);

        int episodes = content.getSubContent().size();
        boolean hasEpisodes = hasEpisodes();
        String title;
        // For seasons the title is the series title from the first sub-content, or the content
        // title when there are none, plus a season suffix; a missing, empty or "0" season number
        // adds no suffix.
        if (content.getType() != null && content.getType().equalsIgnoreCase("season")) {
            String seasonText = "";
            if (content.getSeasonNumber() != null && content.getSeasonNumber().length() > 0 && !content.getSeasonNumber().equals("0")) {
                seasonText = getString(R.string.progdetails_season, content.getSeasonNumber());
            }
            if (hasEpisodes) {
                title = content.getSubContent().get(0).getSeriesTitle() + seasonText;
            } else {
                title = content.getTitle() + seasonText;
            }
        } else {
            title = content.getTitle();
        }
        textProgTitle.setText(title.toUpperCase());

        if (hasEpisodes) {
            // Only seasons get this subtitle; showEpisodeDetails later overwrites it with the
            // selected episode's number and title.
            subTitleView.setText(VODUtils.createSubStringCatchUpDetailScreen(content));
        } else {
            subTitleView.setVisibility(View.GONE);
        }

        textGenre.setText(content.getGenre());

        //This is episode screen
        if (hasEpisodes) {
            showEpisodeDetails();
        } else {

            if (!TextUtils.isEmpty(content.getSynopsis())) {
                synopsisView.setText(content.getSynopsis());
                synopsisView.setVisibility(View.VISIBLE);
            } else {
                synopsisView.setVisibility(View.GONE);
            }

            ratingView.setText(content.getRating());

            if (content.getDuration() != null) {
                durationView.setText(content.getDuration());
            }
        }

        TextView starsTV = findViewById(R.id.textViewStarsHeading);
        starsTV.setTypeface(euclidFont);
        TextView directorsTV = findViewById(R.id.textViewDirectorsHeading);
        directorsTV.setTypeface(euclidFont);


        // Each list fills its names text or hides its whole section when empty.
        bindNames(content.getRealmStars(), R.id.textViewStarsNames, R.id.starsView);
        bindNames(content.getRealmDirectors(), R.id.textViewDirectorsNames, R.id.directorsView);


        //episodes handling
        if (hasEpisodes) {
            // The count picks the plural form and also fills the text, so 1 gives the singular
            // wording and 8 the plural.
            textEpisodes.setText(getResources().getQuantityString(R.plurals.progdetails_episode, episodes, episodes));
            // Built before the download list is known, so every row starts with no download state
            // until refreshEpisodeState rebuilds them.
            List<EpisodesRecyclerAdapter.ListItem> episodesItems = buildEpisodeItems();
            episodesAdapter = new EpisodesRecyclerAdapter(episodesItems, this, this);
            episodesRecyclerView.setAdapter(episodesAdapter);
            Context context = episodesRecyclerView.getContext();
            // Orientation 1 matches the vertical layout manager set below.
            DividerItemDecoration itemDecoration = new DividerItemDecoration(context, 1);
            itemDecoration.setDrawable(Utils.getDrawableSafely(this, R.drawable.episode_divider));
            episodesRecyclerView.addItemDecoration(itemDecoration);
            episodesRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            episodesRecyclerView.setNestedScrollingEnabled(true);
        } else {
            textEpisodes.setVisibility(View.GONE);
            episodesRecyclerView.setVisibility(View.GONE);
        }

        //More from channel data binding
        sameChannelContents = contentDao.getAllContentBySameChannelId(content.getChannelNumber(), content.getId());

        if (sameChannelContents != null && sameChannelContents.size() > 0) {
            //Set the views
            moreProgramsView.setVisibility(View.VISIBLE);
            // The header names the channel when the content has a channel number; otherwise it
            // uses the generic on-demand heading.
            if (content.getChannelNumber() != null && content.getChannelNumber().length() > 0) {
                String channelName = VODChannelManager.getInstance().getChannelName(content.getChannelNumber()).toUpperCase();
                textMorePrograms.setText(getString(R.string.progdetails_more_from_channel, channelName));
            } else {
                textMorePrograms.setText(R.string.progdetails_more_from_on_demand);
            }

            RecyclerView moreProgramsRecyclerView = findViewById(R.id.moreProgramsRecyclerView);
            moreProgramsRecyclerView.setVisibility(View.VISIBLE);
            moreProgramsRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

            // Tapping an item comes back through onContentClick, which opens another details
            // screen.
            ContentListAdapter contentListAdapter = new ContentListAdapter(this, 0);
            contentListAdapter.setData(sameChannelContents);
            moreProgramsRecyclerView.setAdapter(contentListAdapter);
            moreProgramsRecyclerView.setNestedScrollingEnabled(false);
        }

        
        closeButton.setOnClickListener(this::onCloseClicked);
        carouselContainerView.setOnClickListener(this::onCarouselClicked);
        playButton.setOnClickListener(this::onPlayButtonClicked);
        watchListButton.setOnClickListener(this::onWatchListClicked);
        downloadButton.setOnClickListener(this::onDownloadButtonClicked);
        downloadButton.allowPressAndSelect = false;
        // Created here and used by onResume, onPause and downloads; onCreate always runs before
        // them.
        downloadManager = new DownloadManager(getApplicationContext());
        downloadSettingsManager = new DownloadSettingsManager(this, getLifecycle());

        // Reattaches this screen's callback to a Wi-Fi-only dialog restored after recreation, and
        // closes any download error dialog left from before.
        SimpleDialogFragment.Companion.setOnDialogCloseListener(getSupportFragmentManager(), "wifionly", wifiDialogCallback);
        SimpleDialogFragment.Companion.dismissDialogs(getSupportFragmentManager(), "downloaderror");
    }
    /**
     * Realm calls this whenever the bookmark results change, so resume progress stays current
     * after playback returns here.
     */
    private void onBookmarksChanged(RealmResults<Bookmark> r) {
        updatePlayButtonState();
    }
    private void onCloseClicked(View view) {
        finish();
    }
    private void onCarouselClicked(View view) {
        playCurrentContent();
    }
    private void onPlayButtonClicked(View view) {
        playCurrentContent();
    }
    private void onWatchListClicked(View view) {
        toggleWatchList();
    }
    private void onDownloadButtonClicked(View view) {
        // On mobile data with mobile downloads turned off, the user is asked first instead of
        // starting the download.
        if (ConnectionStateMonitorKt.isMobileDataUsed(ProgramDetailsActivity.this) && !downloadSettingsManager.isDataEnabled()) {
            showWifiOnlyDialog();
        } else {
            // For a season the selected episode is downloaded; otherwise the whole title is.
            if (episode != null) {
                startDownload(requestForSubContent(episode));
            } else {
                startDownload(requestForContent(content));
            }
        }

    }
    /**
     * Finds the first bookmark whose content id is the selected episode's or the content's, then
     * shows "watch now" without progress or "resume" with a percentage.
     */
    private void updatePlayButtonState() {
        Bookmark bookmark = null;
        if (bookmarks != null) {
            for (Bookmark b : bookmarks) {
                // The match is taken in the bookmark results' order and the loop stops at the
                // first hit.
                if ((episode != null
                        && b.getContentId()
                        .equals(episode.getId()))
                        || b.getContentId()
                        .equals(content.getId())) {
                    bookmark = b;
                    break;
                }
            }
        }
        if (bookmark == null) {
            progressBar.setVisibility(View.GONE);
            playButton.setText(getResources().getText(R.string.progdetails_watch_now_button));
        } else {
            int progress;
            // Multiplying before dividing keeps partial progress from truncating to zero: a time
            // of 1800 in a duration of 3600 gives 180000 / 3600 = 50; a zero or negative duration
            // shows 0.
            if (bookmark.getDuration() > 0) {
                progress = (int) (bookmark.getTime() * 100L / bookmark.getDuration());
            } else {
                progress = 0;
            }
            progressBar.setProgress(progress);
            progressBar.setVisibility(View.VISIBLE);
            playButton.setText(getResources().getText(R.string.progdetails_resume_button));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Download states are filtered to this content and its episodes and handled on the main
        // thread; the subscription is handed to addUntilPause, so each onResume makes a fresh one.
        addUntilPause(downloadManager
                .getDownloads()
                .observeOn(AndroidSchedulers.mainThread())
                .map(this::filterDownloadsForContent)
                .doOnNext(this::onDownloadsLoaded)
                .subscribe());
        downloadManager.onResume();
    }
    /**
     * Keeps downloads whose own id is this content's or whose metadata names it as parent, so a
     * season page sees its episodes' downloads.
     */
    private ArrayList filterDownloadsForContent(List<DownloadDTO> downloads) throws Exception {
        ArrayList list = new ArrayList<>();
        String contentId = content.getId();
        for (DownloadDTO t : downloads) {
            if (TextUtils.equals(t.getContentId(), contentId) || TextUtils.equals(t.getMetaData().getParentContentID(), contentId)) {
                list.add(t);
            }
        }
        return list;
    }
    /**
     * Stores the list before autoplay, so the play click can find an offline copy, and then
     * refreshes the download views.
     */
    private void onDownloadsLoaded(ArrayList list) throws Exception {
        downloadList = list;
        if (autoPlay) {
            // Goes through the play button's listener to playCurrentContent; autoPlay is cleared
            // right after, so later emissions do not replay.
            playButton.performClick();
            autoPlay = false;
        }
        refreshEpisodeState();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow follows the back path, so it is also blocked during a download
        // request; every item reports as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
    @Override
    public void onBackPressed() {
        // Back is ignored while a download is being queued, so the loading dialog and request are
        // not abandoned half way.
        if (!downloadInProgress) {
            super.onBackPressed();
        }
    }
    @Override
    public void onPause() {
        // Runs before the superclass so the loading dialog is hidden and the pending request
        // disposed; downloadInProgress is cleared as well.
        resetDownloadState();
        super.onPause();
        downloadManager.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bookmarks != null) {
            // Stops Realm from calling updatePlayButtonState on a destroyed screen.
            bookmarks.removeAllChangeListeners();
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("downloadpos", downloadPosition);
        super.onSaveInstanceState(outState);
    }
    
    
    /////////////////////////////////////////////
    ///  Mark:  - Episodes //
    /////////////////////////////////////////////
    
    @Override
    public void onClickEpisodeTitle(SubContent episode) {

        // Scrolls to the top so the newly selected episode's details are in view.
        @SuppressWarnings("ConstantConditions")
        NestedScrollView scrollView = findViewById(R.id.scroll);
        scrollView.fullScroll(View.FOCUS_UP);

        this.episode = episode;
        showEpisodeDetails();
    }
    /**
     * Needs a non-null episode; updates play state, subtitle, duration, rating and synopsis, then
     * the download views for that episode.
     */
    private void showEpisodeDetails() {
        updatePlayButtonState();
        // A non-negative episode number shows the number with the episode title; otherwise the
        // content's own episode number is used without a title.
        if (episode.getEpisodeNumber() >= 0) {
            subTitleView.setText(getString(R.string.progdetails_episode_with_title, episode.getEpisodeNumber(), episode.getEpisodeTitle()).toUpperCase());
        } else {
            subTitleView.setText(getString(R.string.progdetails_episode, content.getEpisodeNumber()).toUpperCase());
        }

        // Duration is only set when the episode has one.
        if (episode.getDuration() != null) {
            durationView.setText(episode.getDuration());
        }

        ratingView.setText(episode.getRating());

        if (episode.getEpisodeSynopsis() != null && episode.getEpisodeSynopsis().length() > 0) {
            synopsisView.setText(episode.getEpisodeSynopsis());
            synopsisView.setVisibility(View.VISIBLE);
        } else {
            synopsisView.setVisibility(View.GONE);
        }
        refreshEpisodeState();
    }

    @Override
    public void onClickEpisodePlay(SubContent subContent) {
        // A finished download plays offline with no network or subscription check.
        if (tryPlayOffline(subContent.getId())) {
            return;
        }
        if (!ConnectionStateMonitorKt.isNetworkAvailable(ProgramDetailsActivity.this)) {
            VODUtils.showNoConnectionError(ProgramDetailsActivity.this);
            return;
        }
        UserManager userManager = UserManager.getInstance(ProgramDetailsActivity.this);
        // Without user data the screen closes instead of playing.
        if (userManager.getUserData() != null) {
            // Access is checked against the season's subscription code, not the episode's.
            if (VODUtils.isSubscribedToPlayContent(content.getSubCode(),
                    UserManager.getInstance(ProgramDetailsActivity.this).getUserData().getSubscriptions())) {

                // The played episode becomes the selected one, so the resume button reflects it
                // when the user returns.
                episode = subContent;
                updatePlayButtonState();
                VODUtils.sendGAPlayEpisodeEvent(content, episode);
                VODUtils.initiateVODEpisodePlayBack(ProgramDetailsActivity.this, episode, content);
            } else {
                SkyEPGApplication.getApplication().trackEvent("VOD Subscription message:" +
                        SkySharedPrefData.getAuthProfileID(ProgramDetailsActivity.this) +
                        "is not able to play Episode", "Error", "Error Tracking");
                VODUtils.showSubscriptionMessageToUser(ProgramDetailsActivity.this);
            }

        } else {
            finish(); //close current activity and jump out
        }
    }
    @Override
    public void onClickDownload(SubContent subContent) {
        if (ConnectionStateMonitorKt.isMobileDataUsed(ProgramDetailsActivity.this) && !downloadSettingsManager.isDataEnabled()) {
            // Records which sorted episode is waiting on the dialog so the position survives
            // recreation.
            downloadPosition = sortedEpisodes().indexOf(subContent);
            showWifiOnlyDialog();
        } else {
            startDownload(requestForSubContent(subContent));
        }
    }
    private void showWifiOnlyDialog() {
        // Tagged "wifionly", the same tag onCreate uses to reattach the callback and
        // onWifiDialogResult uses to dismiss it.
        SimpleDialogFragment.Companion.open(getSupportFragmentManager(), "wifionly", wifiDialogCallback, null,
                R.string.downloads_wifi_only_confirm_message,
                R.string.downloads_wifi_only_confirm_settings_button,
                R.string.cancel,
                TintedImageView.getCurrentTintColor(), true, null);
    }
    @Override
    public void onClickDownloaded() {
        openDownloads();
    }
    @Override
    public void onClickPause() {
        downloadManager.pauseDownloads();
    }
    @Override
    public void onClickResume() {
        downloadManager.resumeDownloads();
    }
    @Override
    public void onClickDownloadError(String contentId) {
        FragmentManager manager = getSupportFragmentManager();
        // Looks the download up by content id in the current list; with no match only a log line
        // is written.
        DownloadDTO downloadDTO = downloadStatusMap().get(contentId);
        if (manager != null) {
            if (downloadDTO != null) {
                DownloadErrorHelperKt.showDownloadStartError(this, manager, downloadDTO.getStateReason(), "downloaderror");
            } else {
                Log.e(TAG, "Download item cannot be found with ID: " + contentId);
            }
        }
    }


    /**
     * Refresh add or remove button from Watchlist
     */
    private void refreshWatchListButton() {
        boolean isInWatchList = UserManager.getInstance(this).isInWatchList(content.getId());

        if (isInWatchList) {
            GradientDrawable watchlistButtonDrawable = (GradientDrawable) watchListButton.getBackground();
            int strokeColor = TintedImageView.getCurrentTintColor();
            // Stroke width 4 with the theme tint marks the title as added; the other branch uses
            // black for not added.
            watchlistButtonDrawable.setStroke(4, strokeColor);

            TransitionDrawable transitionDrawable =
                    (TransitionDrawable) Utils.getDrawableSafely(ProgramDetailsActivity.this, R.drawable.transition_add).mutate();

            animateWatchListIcon(transitionDrawable, strokeColor);
            transitionDrawable.startTransition(500);
        } else {
            int strokeColor = ContextCompat.getColor(ProgramDetailsActivity.this, R.color.allblack);

            GradientDrawable watchlistButtonDrawable = (GradientDrawable) watchListButton.getBackground();
            watchlistButtonDrawable.setStroke(4, strokeColor);

            TransitionDrawable transitionDrawable =
                    (TransitionDrawable) Utils.getDrawableSafely(ProgramDetailsActivity.this, R.drawable.transition_remove).mutate();

            // The remove transition's first layer gets the theme tint before the whole drawable is
            // coloured with the stroke colour.
            Utils.colorDrawablewithTintColor(ProgramDetailsActivity.this, transitionDrawable.getDrawable(0));

            animateWatchListIcon(transitionDrawable, strokeColor);
            transitionDrawable.startTransition(500);
        }

        // The description is the string "true" or "false" for membership, matching
        // bindWatchListButton.
        watchListButton.setContentDescription(String.valueOf(isInWatchList));

        Timber.d("isInWatchList = " + isInWatchList);
    }

    /**
     * Added or Remove to watchlist with animation
     * @param transitionDrawable transition drawable Object
     * @param strokeColor stroke color
     */
    private void animateWatchListIcon(TransitionDrawable transitionDrawable, int strokeColor) {
        // The button shows the coloured copy returned by the helper, while the reverse and later
        // forward transitions are started on the original drawable.
        transitionDrawable.setCrossFadeEnabled(true);
        Drawable transitionWithColor = Utils.colorDrawablewithColor(transitionDrawable, strokeColor);
        //Add Watchlist Drawable on the left of the caption
        watchListButton.setCompoundDrawablesWithIntrinsicBounds(transitionWithColor, null, null, null);
        transitionDrawable.reverseTransition(600);
        watchListButton.setCompoundDrawablePadding(8);

        watchListButton.setTextColor(strokeColor);
    }

    /**
     * Initial binding of Watchlist button - Add or Remove
     */
    private void bindWatchListButton()
    {
        boolean isInWatchList = UserManager.getInstance(this).isInWatchList(content.getId());

        if (isInWatchList) {
            GradientDrawable watchlistButtonDrawable = (GradientDrawable) watchListButton.getBackground();

            Drawable watchlistDrawable =
                    Utils.getDrawableSafely(ProgramDetailsActivity.this, R.mipmap.watchlist_added).mutate();

            //Set color and stroke color
            int strokeColor = TintedImageView.getCurrentTintColor();

            watchlistButtonDrawable.setStroke(4, strokeColor);

            //Color the drawable with the tint color
            Drawable watchListIconDrawable =
                    Utils.colorDrawablewithTintColor(ProgramDetailsActivity.this, watchlistDrawable);

            //Add Watchlist Drawable on the left of the caption
            watchListButton.setCompoundDrawablesWithIntrinsicBounds(watchListIconDrawable, null, null, null);
            watchListButton.setCompoundDrawablePadding(8);

            //Text color
            watchListButton.setTextColor(TintedImageView.getCurrentTintColor());
        } else {
            GradientDrawable watchlistButtonDrawable = (GradientDrawable) watchListButton.getBackground();
            Drawable watchlistDrawable =
                    Utils.getDrawableSafely(ProgramDetailsActivity.this, R.mipmap.watchlist_to_be_added).mutate();

            //Stroke color
            int strokeColor = ContextCompat.getColor(ProgramDetailsActivity.this, R.color.allblack);
            watchlistButtonDrawable.setStroke(4, strokeColor);

            //Add Watchlist Drawable on the left of the caption
            watchListButton.setCompoundDrawablesWithIntrinsicBounds(watchlistDrawable, null, null, null);
            watchListButton.setCompoundDrawablePadding(8);

            //Text color
            watchListButton.setTextColor(ContextCompat.getColor(ProgramDetailsActivity.this, R.color.allblack));
        }

        //Add content description
        watchListButton.setContentDescription(String.valueOf(isInWatchList));
    }

    /**
     * Select default Episode
     */
    private void selectDefaultEpisode() {
        // Episodes are sorted by episode number; a wrapped content opens on the first, any other
        // on the last, so numbers 1, 2, 3 give 1 or 3. Only called when there is at least one
        // episode.
        List<SubContent> items = sortedEpisodes();
        if (content.isWrap()) {
            episode = items.get(0);
        } else {
            episode = items.get(items.size() - 1);
        }
    }
    
    /////////////////////////////////
    ///  Mark: - Actions  - Self//
    /////////////////////////////////
    
    /**
     * Add or remove user to watchlist
     */
    private void toggleWatchList() {

        // The watchlist change is a network call, so it is refused offline before the button is
        // touched.
        if (!ConnectionStateMonitorKt.isNetworkAvailable(ProgramDetailsActivity.this)) {
            VODUtils.showNoConnectionError(ProgramDetailsActivity.this);
            return;
        }

        // The button stays disabled until the add or remove callback runs, so repeated taps cannot
        // send overlapping requests.
        watchListButton.setEnabled(false);

        if (!UserManager.getInstance(ProgramDetailsActivity.this).isInWatchList(content.getId())) {
            UserManager.getInstance(ProgramDetailsActivity.this).addToWatchlist(this::onWatchListAdded, content.getId());
        } else {
            UserManager.getInstance(ProgramDetailsActivity.this).removeFromWatchlist(this::onWatchListRemoved, content.getId());
        }
    }
    /**
     * On failure the server's message is shown and the icon is left alone; the button is
     * re-enabled in both cases.
     */
    private void onWatchListAdded(boolean success, String errorMessage) {
        if (success) {
            refreshWatchListButton();
        } else {
            VODUtils.showMessageToUser(ProgramDetailsActivity.this, errorMessage);
        }
        watchListButton.setEnabled(true);

    }
    private void onWatchListRemoved(boolean success, String errorMessage) {
        if (success) {
            refreshWatchListButton();
        } else {
            VODUtils.showMessageToUser(ProgramDetailsActivity.this, errorMessage);
        }
        watchListButton.setEnabled(true);

    }
    private void openDownloads() {
        // Closes this screen and opens the home screen on its downloads tab.
        finish();
        VODHomeActivity.navigateTo(this, NavigationTarget.DOWNLOADS, true);
    }
    /**
     * Plays the selected episode for seasons or the title itself, preferring an offline copy;
     * missing user data or subscriptions end the call silently.
     */
    private void playCurrentContent() {
        if (tryPlayOffline(currentContentId())) {
            return;
        }
        if (!ConnectionStateMonitorKt.isNetworkAvailable(ProgramDetailsActivity.this)) {
            VODUtils.showNoConnectionError(ProgramDetailsActivity.this);
            return;
        }
        if (UserManager.getInstance(ProgramDetailsActivity.this).getUserData() == null) {
            return;
        }
        if (UserManager.getInstance(ProgramDetailsActivity.this).getUserData().getSubscriptions() == null) {
            return;
        }
        if (VODUtils.isSubscribedToPlayContent(content.getSubCode(), UserManager.getInstance(ProgramDetailsActivity.this).getUserData().getSubscriptions())) {
            if (hasEpisodes()) {
                VODUtils.sendGAPlayEpisodeEvent(content, episode);
                VODUtils.initiateVODEpisodePlayBack(ProgramDetailsActivity.this, episode, content);
            } else {
                VODUtils.initiateVODPlayBack(ProgramDetailsActivity.this, content);
            }
        } else {
            SkyEPGApplication.getApplication().trackEvent("VOD Subscription message:" +
                    SkySharedPrefData.getAuthProfileID(ProgramDetailsActivity.this) +
                    "is not able to play Content", "Error", "Error Tracking");
            VODUtils.showSubscriptionMessageToUser(ProgramDetailsActivity.this);
        }
    }

    /**
     * Plays the content offline if it has been downloaded
     * @param contentId content id
     * @return true if offline playback was started
     */
    private boolean tryPlayOffline(String contentId) {
        // Only the first download with a matching id is considered: if it is finished it plays
        // offline, otherwise streaming is used.
        if (downloadList == null) {
            return false;
        }
        for (DownloadDTO download : downloadList) {
            if (TextUtils.equals(download.getContentId(), contentId)) {
                if (download.getState() == DownloadDTO.DownloadState.DOWNLOADED) {
                    DownloadUtilsKt.playOfflineVideo(this, downloadManager, contentDao, download, this::onOfflinePlaybackError);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Returns Unit because the Kotlin offline-playback helper takes a Kotlin function; the
     * snackbar needs the root view set in onCreate.
     */
    private Unit onOfflinePlaybackError() {
        if (rootView != null) {
            UICommons.showErrorSnackBar(rootView, R.string.downloads_playback_error);
        }
        return Unit.INSTANCE;
    }

    private boolean hasEpisodes() {
        RealmList<SubContent> subContent = content.getSubContent();
        // A null or empty sub-content list means a plain title rather than a season.
        return subContent != null && subContent.size() > 0;
    }

    /**
     * Get Current playing content - it may be episode or Normal Movie - Series
     * @return  content id
     */
    private String currentContentId() {
        // For seasons this relies on the episode chosen in onCreate or by an episode tap.
        return hasEpisodes() ? episode.getId() : content.getId();
    }

    /**
     * The download button is only offered with a manifest URL and expiry date, both of which
     * buildRequest reads.
     */
    private boolean isCurrentContentDownloadable() {
        if (hasEpisodes()) {
            return episode.isDownloadable() && episode.getManifestUrl() != null && episode.getExpiryDate() != null;
        }
        return content.isDownloadable() && content.getManifestUrl() != null && content.getExpiryDate() != null;
    }

    /**
     * Shows the names in the text view, or hides the container when there are none
     */
    private void bindNames(List<StringWrapper> names, @IdRes int textViewId, @IdRes int containerId) {
        if (names != null && !names.isEmpty()) {
            ((TextView) findViewById(textViewId)).setText(joinNames(names));
        } else {
            findViewById(containerId).setVisibility(View.GONE);
        }
    }

    /**
     * Joins the names with ", " and no trailing separator: A, B, C gives "A, B, C" and a single
     * name gives just that name.
     */
    private String joinNames(List<StringWrapper> names) {
        StringBuilder builder = new StringBuilder();
        Iterator<StringWrapper> iterator = names.iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next().getName());
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }

    /**
     * Shows the download state of the current content and refreshes the episode list
     */
    private void refreshEpisodeState() {
        if (downloadList == null) {
            return;
        }
        if (episodesAdapter != null) {
            episodesAdapter.setData(buildEpisodeItems());
        }
        String contentId = currentContentId();
        for (DownloadDTO download : downloadList) {
            // An existing download of the current item, in any state, replaces the download button
            // with the state view.
            if (TextUtils.equals(download.getContentId(), contentId)) {
                downloadButton.setVisibility(View.GONE);
                downloadStateView.setVisibility(View.VISIBLE);
                downloadStateView.bindState(DownloadItemsKt.convertToEvent(download), downloadStateCallback);
                return;
            }
        }
        downloadButton.setVisibility(isCurrentContentDownloadable() ? View.VISIBLE : View.GONE);
        downloadStateView.setVisibility(View.GONE);
    }

    /**
     * True opens the download settings screen; false only closes the "wifionly" dialog, and no
     * download is started in either case.
     */
    private Unit onWifiDialogResult(Boolean openSettings) {
        if (openSettings) {
            DownloadSettingsActivity.Companion.push(this);
        } else {
            SimpleDialogFragment.Companion.dismissDialogs(getSupportFragmentManager(), "wifionly");
        }
        return Unit.INSTANCE;
    }

    /**
     * Start download
     */
    private void startDownload(DownloadRequestDTO request) {
        // Blocks back navigation and covers the screen with a loading dialog until the request
        // succeeds or fails.
        Log.v(TAG, "Downloading content");
        downloadInProgress = true;
        SCALoadingDialog.ShowInView(this, rootView, getString(R.string.progdetails_download_progress));
        // The season's or title's subscription code goes with the request even when an episode is
        // downloaded; results arrive on the main thread.
        downloadSubscription = downloadManager.downloadContent(request, content.getSubCode())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDownloadQueued, this::onDownloadFailed);
        addUntilPause(downloadSubscription);
    }

    /**
     * Queueing succeeded; the download's later states come through the download stream subscribed
     * in onResume.
     */
    private void onDownloadQueued(DownloadDTO download) throws Exception {
        Log.v(TAG, "1. Downloading asset: " + new Gson().toJson(download));
        resetDownloadState();
    }

    private void onDownloadFailed(Throwable e) throws Exception {
        Log.e(TAG, "Error at preparing downloading", e);
        // Anything other than a DownloadException is reported with the UNKNOWN reason.
        Reason reason = Reason.UNKNOWN;
        if (e instanceof DownloadException) {
            reason = ((DownloadException) e).getReason();
        }
        // These two DRM errors also start a DRM reset, tied to the screen's destroy rather than
        // pause so it can outlive a pause; its errors are only logged.
        if (e instanceof Drm3322Exception || e instanceof Drm3323Exception) {
            addUntilDestroy(DrmResetManager.INSTANCE.start(getApplicationContext())
                    .subscribe(ProgramDetailsActivity::onDrmResetComplete, LogUtils::logException));
        }
        // Uses the "downloaderror" tag, which onCreate dismisses on recreation and
        // onClickDownloadError reuses.
        DownloadErrorHelperKt.showDownloadStartError(this, getSupportFragmentManager(), reason, "downloaderror");
        resetDownloadState();
        LogUtils.logException(new RuntimeException("Content download queueing failed", e));
    }

    private DownloadRequestDTO requestForContent(Content content) {
        String id = content.getId();
        String manifestUrl = content.getManifestUrl();
        Date expiryDate = content.getExpiryDate();
        return buildRequest(DownloadUtilsKt.createMetaDataFromContentID(id, contentDao), id, manifestUrl, expiryDate);
    }

    private DownloadRequestDTO requestForSubContent(SubContent subContent) {
        String id = subContent.getId();
        String manifestUrl = subContent.getManifestUrl();
        Date expiryDate = subContent.getExpiryDate();
        // Episode metadata is built with the parent content id as well as the episode's own id.
        return buildRequest(DownloadUtilsKt.createMetaDataFromSubContentID(getResources(), content.getId(), id, contentDao),
                id, manifestUrl, expiryDate);
    }

    /**
     * Expects a non-null expiry date; isCurrentContentDownloadable checks for one before the
     * download button is shown.
     */
    private DownloadRequestDTO buildRequest(MetaData metaData, String id, String manifestUrl, Date expiryDate) {
        // expiry is passed in seconds
        return new DownloadRequestDTO(id, manifestUrl, expiryDate.getTime() / 1000L, metaData);
    }

    /**
     * Can be called repeatedly, as from success, failure and onPause: the dialog is hidden, the
     * flag cleared and the subscription disposed only when one exists.
     */
    private void resetDownloadState() {
        SCALoadingDialog.HideFromView(this, rootView);
        downloadInProgress = false;
        if (downloadSubscription != null) {
            disposeAndRemove(downloadSubscription);
        }
        downloadSubscription = null;
    }
    
    @Override
    public void onContentClick(Content content, int position) {
        VODUtils.sendGAMoreFromEvent(content);

        // Opens a new details screen for the tapped title on top of this one.
        push(ProgramDetailsActivity.this, content.getId());
    }
    /**
     * Build the episode list items with their download state
     */
    private List<EpisodesRecyclerAdapter.ListItem> buildEpisodeItems() {
        ArrayList<EpisodesRecyclerAdapter.ListItem> items = new ArrayList<>();
        HashMap<String, DownloadDTO> state = downloadStatusMap();
        for (SubContent subContent : sortedEpisodes()) {
            DownloadDTO status = state.get(subContent.getId());
            items.add(new EpisodesRecyclerAdapter.ListItem(subContent, status != null ? DownloadItemsKt.convertToEvent(status) : null));
        }
        return items;
    }
    @NonNull
    private HashMap<String, DownloadDTO> downloadStatusMap() {
        HashMap<String, DownloadDTO> map = new HashMap<>();
        if (downloadList != null) {
            for (DownloadDTO download : downloadList) {
                map.put(download.getContentId(), download);
            }
        }
        return map;
    }
    private List<SubContent> sortedEpisodes() {
        // Realm's sort returns sorted results ascending by the episodeNumber field and leaves the
        // underlying list unchanged.
        return content.getSubContent().sort("episodeNumber");
    }
    /**
     * Success callback for the DRM reset subscription in onDownloadFailed.
     */
    private static void onDrmResetComplete() throws Exception {
        // nothing to do once the DRM reset has finished
    }
}
