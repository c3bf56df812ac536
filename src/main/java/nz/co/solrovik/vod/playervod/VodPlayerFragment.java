/*
 * Drives video-on-demand playback on top of DefaultPlayerFragment. It inflates a layout holding a
 * controller and an end slate, then, once the activity exists, builds a VODDataSource for the
 * media given to setData. From there it either plays a non-empty manifest URL at once or asks for
 * a concurrency lock, whose success callback loads the unlocked stream. Time callbacks update the
 * controller, save bookmarks and, near the end, show a countdown on the end slate before pushing
 * the next episode through VODPlayerActivity. setData must run before onActivityCreated, because
 * initPlayerView reads media without a null check.
 */
package nz.co.solrovik.vod.playervod;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import java.io.Serializable;

import kotlin.Unit;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.datasource.VODDataSource;
import nz.co.solrovik.skyconrad.managers.SkyConfigManager;
import nz.co.solrovik.skyconrad.network.response.concurrency.ConcurrencyResult;
import nz.co.solrovik.skyconrad.network.retrofit.request.UpdateBookmarkRequest;
import nz.co.solrovik.skyconrad.utils.LogUtils;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.vod.auth.UserManager;
import nz.co.solrovik.vod.data.dao.BookmarkDao;
import nz.co.solrovik.vod.data.model.Bookmark;
import nz.co.solrovik.vod.data.rest.dto.UpdateBookmarkRequestDTO;
import nz.co.solrovik.vod.player.DefaultPlayerFragment;
import nz.co.solrovik.vod.player.model.VideoItem;
import nz.co.solrovik.vod.ui.player.BasePlayerControllerView;
import nz.co.solrovik.vod.ui.player.EndSlateView;
import nz.co.solrovik.vod.ui.player.VodControllerListener;
import nz.co.solrovik.vod.ui.player.VodInfoBoardModel;
import nz.co.solrovik.vod.ui.player.VodPlayerControllerView;

import retrofit2.Response;

import timber.log.Timber;

/**
 * Listens to the error dialog's two buttons and the controller's buttons, and receives the player
 * and data-source callbacks that drive its state.
 */
public class VodPlayerFragment extends DefaultPlayerFragment implements DialogMessageFragment.OnNegativeActionListener,
        DialogMessageFragment.OnPositiveActionListener, PlayerView, VodControllerListener {

    private static final String logTag = "VodPlayerFragment";
    private FrameLayout rootView;
    private DialogMessageFragment dialogFragment;
    private VODDataSource dataSource;
    private Media media;
    /**
     * Both in milliseconds: currentTime comes from onPlayerTimeChanged and duration from
     * onRangeChanged; they feed the bookmark saves and the end-of-content countdown.
     */
    private long currentTime, duration;
    private VodPlayerControllerView controllerView;
    /**
     * Stays zero until onRangeChanged has run, so before that the countdown checks only match when
     * the remaining time is zero or less.
     */
    private int autoPlayThresholdMillis;
    private EndSlateView endSlateView;
    private boolean offlineStreaming;
    private SeekBar seekBar;
    /**
     * transitioning is set once the next episode is launched or autoplay is cancelled, and nothing
     * clears it, so it disables the end slate logic for the rest of this fragment;
     * stillWatchingShown stops the automatic launch after the still-watching prompt.
     */
    private boolean transitioning = false, stillWatchingShown;
    public static final String ARG_AUTO_PLAY_COUNT = "arg.autoplay.count";
    /**
     * Zero means playback was not started by autoplay, which lets initPlayer resume from a
     * bookmark; the value 2 switches the end slate to the still-watching prompt.
     */
    private int autoPlayCount = 0;

    public VodPlayerFragment() {
        offlineStreaming = false;
    }

    private Bookmark bookmark;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(logTag, "Fragment created");
        // Keeps this instance across configuration changes, so media, bookmark and the flags
        // survive activity recreation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments autoPlayCount stays 0 and the bookmark resume path stays enabled.
        if (getArguments() != null) {
            autoPlayCount = getArguments().getInt(ARG_AUTO_PLAY_COUNT);
        }

        Timber.d("autoPlayCount = " + autoPlayCount);
        rootView = (FrameLayout) inflater.inflate(R.layout.vod_player_view, container, false);
        initControllerView();
        initEndSlateView();

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        View view = getView();
        InstrumentationCallbacks.setOnClickListenerCalled(view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScreenClick(v);
            }
        });

        // Picks up a dialog shown under the same tag by showErrorDialog before recreation, so the
        // dialog listeners can dismiss it.
        dialogFragment = (DialogMessageFragment) getActivity().getSupportFragmentManager().findFragmentByTag("dialog_fragment");

        // Must come before initPlayerView, which calls getConcurrencyLock on this data source.
        dataSource = new VODDataSource(getContext(), media, this, getLifecycle());
        initPlayerView();
        controllerView.setIsNextEpAvailable(dataSource.isNextEpisodeAvailable());
        controllerView.updateStatus(BasePlayerControllerView.PlayerStatus.BUFFERING);
        endSlateView.setEndSlateModel(dataSource.getEndSlateModel());
    }

    /**
     * While the end slate is visible a tap cancels autoplay instead of bringing the controls back.
     */
    private void onScreenClick(View v) {
        if(endSlateView.getVisibility() == View.VISIBLE) {
            cancelAutoPlay();
            return;
        }
        if (controllerView.getVisibility() == View.GONE) {
            controllerView.showController();
        }

    }

    private void initEndSlateView() {
        endSlateView = rootView.findViewById(R.id.endSlateView);
        endSlateView.setOnCancelClick(this::onEndSlateCancelClick);
        endSlateView.setOnPlayClick(this::onEndSlatePlayClick);

    }

    private Unit onEndSlatePlayClick() {
        launchNextEpisode(true);
        return null;
    }

    private Unit onEndSlateCancelClick() {
        cancelAutoPlay();
        return null;
    }

    private void initControllerView(){
        controllerView = rootView.findViewById(R.id.videoControlsView);
        seekBar = controllerView.getSeekBar();
        controllerView.setVisibility(View.VISIBLE);
        controllerView.setPlayerControllerListener(this);
        controllerView.updateStatus(BasePlayerControllerView.PlayerStatus.BUFFERING);

        // The info board is filled only if setData ran before the view was created.
        if (media != null) {
            VodInfoBoardModel vodInfoBoardModel = new VodInfoBoardModel(media.title, media.details, media.rating);
            controllerView.setVodInfoBoardModel(vodInfoBoardModel);
        }

    }

    /**
     * Setting transitioning here keeps onPlayerTimeChanged from showing the slate again or
     * launching the next episode.
     */
    private void cancelAutoPlay() {
        transitioning = true;
        endSlateView.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.v(logTag, "On Start was called");
    }

    public void setData(Media media) {
        this.media = media;
    }

    private void initPlayerView() {
        // Read before loadVideo, because initPlayer uses it to choose the start position.
        bookmark = new BookmarkDao().getBookmarkByContentId(media.contentId);

        // With no manifest URL the stream must be unlocked first; the result comes back through
        // onSuccess or onError. Otherwise playback of the given URL starts at once with an empty
        // token.
        if (TextUtils.isEmpty(media.manifestUrl)) {
            offlineStreaming = false;
            dataSource.getConcurrencyLock();
        } else {
            offlineStreaming = true;
            Log.v(logTag, "I should be about to start offline streaming.");
            loadVideo(new VideoItem(media.manifestUrl, ""),
                    media, initPlayer());
        }
    }

    @Override
    public void onNegativeActionClick(int action) {
        // The negative button closes the whole player activity, while the positive one only
        // dismisses the dialog.
        dialogFragment.dismiss();
        getActivity().finish();
    }

    @Override
    public void onPositiveActionClick(int action, Serializable data) {
        dialogFragment.dismiss();
    }

    private void showErrorDialog(String message, Serializable data) {
        try {
            // Showing only while attached avoids using a missing activity, and any exception while
            // showing is logged instead of thrown.
            if (isAdded()) {
                dialogFragment = new DialogMessageFragment();
                dialogFragment.setOnNegativeActionListener(this);
                dialogFragment.setOnPositiveActionListener(this);
                dialogFragment.setCancelable(false);
                dialogFragment.setAction(-1);
                dialogFragment.setMessage(message);
                dialogFragment.setData(data);
                dialogFragment.setTitle("Technical Error");
                dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog_fragment");
                LogUtils.logException(new Throwable());
            }
        } catch (Exception e) {
            LogUtils.logException(e);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the concurrency lock before the base fragment tears down.
        resumeIfPlaying();
        super.onDestroy();
        Log.v(logTag, "Player fragment destroyed");
    }

    @Override
    public void onPlayerFrameReady() {
    }

    @Override
    public void onPlayerReset() {
    }

    @Override
    public void onRangeChanged(long startTimeMillis, long totalTime) {
        this.duration = totalTime;
        // the end slate is shown this long before the end of the content
        int endSlateSeconds = (int) (duration / 1000.0 * SkyConfigManager.autoPlayEndBoardPercentage * 0.01);
        // Example with a percentage of 10 and a threshold of 30: a duration of 3,000,000 ms gives
        // 3000 s × 10% = 300 s, max(300, 30) = 300, so autoPlayThresholdMillis is 300,000.
        int autoPlayThresholdSeconds = Math.max(endSlateSeconds, SkyConfigManager.autoPlayEndBoardThreshold);

        autoPlayThresholdMillis = autoPlayThresholdSeconds * 1000;
        controllerView.setDuration(duration);

    }

    @Override
    public void onPaused() {

        // Saves a bookmark at the last reported position each time playback pauses.
        initManagers();

        controllerView.updateStatus(BasePlayerControllerView.PlayerStatus.PAUSE);

    }

    @Override
    public void onPositionChanged(long currentPos) {

        initManagers();

        // Saves a bookmark, stops the lock updates and unlocks, then either launches the next
        // episode (when autoplay is still allowed and one exists) or finishes the activity.
        resumeIfPlaying();
        if (!transitioning && !stillWatchingShown
                && dataSource.getNextAvailableSubContent() != null && dataSource.isNextEpisodeAvailable()) {
            launchNextEpisode(false);
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void onPlayerPlaying() {
        // Periodic lock updates begin once playback actually runs; resumeIfPlaying stops them.
        dataSource.startConcurrencyLockUpdates();
        controllerView.updateStatus(BasePlayerControllerView.PlayerStatus.PLAY);

    }

    @Override
    public void onPlayerTimeChanged(long startTimeMillis, long buffer, long currentTime) {

        this.currentTime = currentTime;
        Timber.d("currentTime = " + this.currentTime + " ,totalTime = " + duration
                + ", totalTime - currentTime = " + (duration - currentTime)
                + ", minLeftMilliSec = " + autoPlayThresholdMillis);
        controllerView.setTime(currentTime);
        // There are two windows: within the last autoPlayThresholdMillis the slate shows a
        // countdown, and 15 s later the next episode launches. With a threshold of 300,000 and a
        // duration of 3,000,000, time 2,710,000 leaves 290,000 and shows 5 s, while time 2,716,000
        // leaves 284,000 ≤ 285,000 and launches.
        if (!transitioning && (dataSource.getNextAvailableSubContent() != null && dataSource.isNextEpisodeAvailable())) {
            long milliSecsLeft = duration - this.currentTime;
            Timber.d("milliSecsLeft = " + milliSecsLeft);
            if (milliSecsLeft <= autoPlayThresholdMillis - (1000 * 15)) {
                // Once still-watching has been shown the automatic launch is skipped, and the
                // slate waits for the user's play or cancel.
                if (!stillWatchingShown)
                    launchNextEpisode(false);
                return;
            } else if (milliSecsLeft <= autoPlayThresholdMillis) {
                endSlateView.setVisibility(View.VISIBLE);
                controllerView.setVisibility(View.GONE);
                if (!stillWatchingShown) {
                    String prefixText, suffixText;
                    // On the third episode in an autoplay chain the countdown is replaced by the
                    // still-watching text, and the flag freezes that text.
                    if (2 == autoPlayCount) {
                        prefixText = getString(R.string.still_watching);
                        suffixText = getString(R.string.still_watching_suffix);
                        stillWatchingShown = true;
                    } else {
                        prefixText = getString(R.string.next_episode_seconds_prefix);
                        // Seconds left until the launch point; in the example above, (290,000 −
                        // 285,000) / 1000 = 5.
                        int seconds = (int) ((milliSecsLeft - (autoPlayThresholdMillis - (1000 * 15))) / 1000);
                        suffixText = seconds + getString(R.string.next_episode_seconds_suffix);
                    }


                    // Only the suffix is tinted: the span runs from the end of the prefix to the
                    // end of the text.
                    SpannableString spannableString = new SpannableString(prefixText + suffixText);
                    spannableString.setSpan(new ForegroundColorSpan(TintedImageView.getCurrentTintColor()),
                            prefixText.length(),
                            spannableString.length(),
                            0);

                    endSlateView.setCountDownText(spannableString);

                }
                return;
            }

        }
    }

    private void launchNextEpisode(boolean errorDueToPause) {
        // Set before pushing, so later time callbacks cannot push the next episode a second time.
        transitioning = true;
        VODPlayerActivity.push(getActivity(), dataSource.getNextAvailableSubContent(), dataSource.getContent(), "", errorDueToPause);
    }

    @Override
    public void onPlayerSeekCompleted(long currentPos) {
        initManagers();
    }

    @Override
    public void onBufferingChanged(boolean isBuffering) {
        controllerView.updateStatus(isBuffering ? BasePlayerControllerView.PlayerStatus.PLAY : BasePlayerControllerView.PlayerStatus.PAUSE);
    }

    @Override
    public void onPlayerBufferStart() {
        controllerView.updateStatus(BasePlayerControllerView.PlayerStatus.BUFFERING);
    }

    @Override
    public void onPause() {
        super.onPause();
        initManagers();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stops the periodic lock updates and releases the lock; it is called from onDestroy and
     * onPositionChanged.
     */
    void resumeIfPlaying() {
        dataSource.stopConcurrencyUpdateRequests();
        dataSource.unlockConcurrency(getContext());
    }

    @Override
    public void onError(String errorMessage) {
        showErrorDialog(errorMessage, media);
    }

    @Override
    public void onSuccess(ConcurrencyResult concurrencyResult, Media media) {
        // The lock can arrive after the user has left the screen; in that case the stream is not
        // loaded, the event is logged and the activity is closed if still attached.
        if (isResumed()) {
            loadVideo(new VideoItem(concurrencyResult.getUnlockedStreamUrl(),
                    concurrencyResult.getConcurrencyToken()), media,
                    initPlayer());

        } else {
            LogUtils.logInfo(new Exception("GetConcurrencyLock success after exit player screen"));
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }

    }

    /**
     * Saves the bookmark for the position last reported by onPlayerTimeChanged. Called on pause, on
     * completed seeks and from onPause.
     */
    private void initManagers() {
        updateBookmark(currentTime, duration);
    }


    public void updateBookmark(long timeMillis, long totalDuration) {
        // Saves only with a non-empty user token and a position of at least 10,000 ms; at 9,999 ms
        // nothing is written. The bookmark is stored locally first and then sent to the server,
        // where success is only logged and failure goes to LogUtils.
        if (!TextUtils.isEmpty(UserManager.getInstance(getContext()).getMpxToken()) && timeMillis >= 10 * 1000) {
            UpdateBookmarkRequestDTO updateBookmarkRequestDTO = new UpdateBookmarkRequestDTO(timeMillis,
                    totalDuration,
                    media.contentId,
                    TextUtils.isEmpty(media.seasonId) ? null : media.seasonId);

            // The local variable below shadows the field, so the field keeps the bookmark read in
            // initPlayerView. Its original added time is reused on every save, and the updated
            // time is now.
            long addedTimestamp = bookmark != null ? bookmark.getAddedTimestamp() : System.currentTimeMillis();
            Bookmark bookmark = new Bookmark(updateBookmarkRequestDTO.getSubjectId(),
                    updateBookmarkRequestDTO.getSeasonId(),
                    addedTimestamp,
                    System.currentTimeMillis(),
                    updateBookmarkRequestDTO.getTime(),
                    updateBookmarkRequestDTO.getDuration());
            // The local save happens regardless of whether the server request later succeeds.
            new BookmarkDao().save(bookmark);
            new UpdateBookmarkRequest(getContext(), UserManager.getInstance(getContext()).getMpxToken(), updateBookmarkRequestDTO).getData()
                    .subscribe(VodPlayerFragment::onUpdateBookmarkSuccess, LogUtils::logException);

        }
    }

    /**
     * Only logs; the response content is not inspected.
     */
    private static void onUpdateBookmarkSuccess(Response response) throws Exception {
        Timber.d("success");
    }

    private long initPlayer() {
        long startTimeMillis = 0;
        // Resumes only when the user started playback directly, not on autoplay. With a percentage
        // of 10 and a threshold of 30, a bookmark of 2,900,000 in 3,000,000 gives minLeft 300,000;
        // the remaining 100,000 is less than that, so playback starts at 2,700,000. A bookmark
        // time of 1,000,000 starts at 1,000,000, and a duration ≤ minLeft starts at 0.
        if (bookmark != null && autoPlayCount == 0) {
            int minLeft = (int) (bookmark.getDuration() / 1000.0 * SkyConfigManager.autoPlayEndBoardPercentage * 0.01);
            minLeft = Math.max(minLeft, SkyConfigManager.autoPlayEndBoardThreshold);
            minLeft *= 1000;

            // resume from the bookmark unless it lies inside the end slate window
            if (bookmark.getDuration() > minLeft) {
                startTimeMillis = (bookmark.getDuration() - bookmark.getTime() < minLeft)
                        ? bookmark.getDuration() - minLeft
                        : bookmark.getTime();
            }
        }
        return startTimeMillis;
    }

    @Override
    public void seekToPlayer(int progress) {
        // The seek bar's values are compared against the threshold in seconds, so seeking into the
        // end slate window cancels autoplay. The seek uses the bar's current progress rather than
        // the argument.
        if ((seekBar.getMax() - seekBar.getProgress()) < autoPlayThresholdMillis / 1000) {
            cancelAutoPlay();
        }

        seekLocal(seekBar.getProgress());
    }

    /**
     * The controller shows play only while paused and pause only while playing. These also
     * override the base's play and pause, which it calls on resume and on audio focus changes, so
     * they must not toggle.
     */
    @Override
    public void play() {
        super.play();
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void forward() {
        // Jumps 30 seek bar units, clamped to the maximum: at max 3000 and progress 2985 it moves
        // only 15, to 3000.
        int forward = (seekBar.getMax() - seekBar.getProgress()) >= 30 ? 30 : (seekBar.getMax() - seekBar.getProgress());
        int seekTo = seekBar.getProgress() + forward;
        controllerView.seekToPosition(seekTo);
        seekToPlayer(seekTo);

    }

    @Override
    public void rewind() {
        // Steps back 15 units, clamped at zero: progress 10 moves to 0.
        int rewind = seekBar.getProgress() < 15 ? seekBar.getProgress() : 15;
        int seekTo = seekBar.getProgress() - rewind;
        controllerView.seekToPosition(seekTo);
        seekToPlayer(seekTo);

    }

    @Override
    public void go2NextEpisode() {
        // The button does nothing when there is no next content.
        if (dataSource.getNextAvailableSubContent() != null) {
            launchNextEpisode(true);
        }

    }

    @Override
    public void close() {
        // Closes the player activity directly; it does not save a bookmark or unlock first.
        getActivity().finish();
    }
}
