/*
 * Hosts an Adobe DefaultMediaPlayer inside a fragment and turns its playback and DRM events into
 * abstract hooks that subclasses implement. onActivityCreated builds the player and analytics,
 * then the frame view, then the playback and DRM managers. Subclasses then call loadVideo and the
 * protected play, pause and seek wrappers, which send MediaPlayerException to handleError. The
 * playback listener records shared state (playerStatus, video size, throttled time), letterboxes
 * the player view, and restarts play after prepare when needed. onPause saves status and drops
 * audio focus, onResume restores a suspended player, and onDestroy releases managers, player and
 * analytics.
 */
package nz.co.solrovik.vod.player;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adobe.mediacore.DefaultMediaPlayer;
import com.adobe.mediacore.MediaPlayer;
import com.adobe.mediacore.MediaPlayerException;
import com.adobe.mediacore.MediaPlayerStatus;
import com.adobe.mediacore.PSDKErrorCode;
import com.adobe.mediacore.utils.TimeRange;

import nz.co.solrovik.androidutils.ui.DisposableAwareFragment;
import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.analytics.PlayerAnalytics;
import nz.co.solrovik.skyconrad.analytics.PlayerAnalyticsFactory;
import nz.co.solrovik.skyconrad.managers.SCAManager;
import nz.co.solrovik.skyconrad.utils.LogUtils;
import nz.co.solrovik.vod.player.drm.DRMErrorDialog;
import nz.co.solrovik.vod.player.manager.DrmManager;
import nz.co.solrovik.vod.player.manager.ManagerFactory;
import nz.co.solrovik.vod.player.manager.PlaybackManager;
import nz.co.solrovik.vod.player.model.VideoItem;
import nz.co.solrovik.vod.playervod.Media;

import timber.log.Timber;

public abstract class DefaultPlayerFragment extends DisposableAwareFragment {

    /**
     * The tag is the player class's simple name, so this fragment's log lines appear under the
     * player's name rather than the fragment's.
     */
    private static final String logTag = DefaultMediaPlayer.class.getSimpleName();

    /**
     * Created in initPlayer and set to null by releasePlayer; onPause and the view-sizing code
     * check it for null, the other methods assume it still exists.
     */
    private DefaultMediaPlayer mediaPlayer;
    /**
     * Both managers are built in initManagers from the already created player and destroyed in
     * destroyManagers before the player itself is released.
     */
    private PlaybackManager playbackManager;
    private DrmManager drmManager;

    /**
     * Started in initPlayer, stopped by handleError and releasePlayer, and stopped then started
     * again by restartPlayer on a DRM retry.
     */
    private PlayerAnalytics analytics;

    /**
     * Taken from the inflated layout in initPlayerView, handed to the playback manager as its view
     * group, and emptied in releasePlayer.
     */
    private FrameLayout playerFrame;

    private ViewGroup fragmentView;

    /**
     * Last reported video dimensions; they start at 0, so the first nonzero report always differs
     * and triggers a resize.
     */
    private float videoWidth;
    private float videoHeight;

    // Position at which the player was paused.
    private long pausedPosition;

    private boolean playRequested;

    // Player status saved when the fragment was paused.
    private MediaPlayerStatus statusBeforePause;

    /**
     * Zero means no time update has been forwarded yet, so the first one always passes the
     * throttle.
     */
    private volatile long lastTimeChangeMillis = 0;
    private Handler handler = new Handler();

    // Player state
    private MediaPlayerStatus playerStatus = MediaPlayerStatus.IDLE;

    /**
     * Pauses or resumes playback as the audio focus changes.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangeListener =

            (int focusChange) -> handleAudioFocusChange(focusChange);

    /**
     * Manager callback handlers
     */
    private final PlaybackManager.PlaybackManagerEventListener playbackListener =
            new PlaybackManager.PlaybackManagerEventListener() {

                @Override
                public void onBufferStart() {
                    DefaultPlayerFragment.this.onPlayerBufferStart();
                }

                @Override
                public void onBufferComplete(boolean bufferEmpty) {
                    DefaultPlayerFragment.this.onBufferingChanged(bufferEmpty);
                }

                @Override
                public void onSeeking() {

                }

                @Override
                public void onSeekCompleted(long offset) {
                    DefaultPlayerFragment.this.onPlayerSeekCompleted(offset);
                }

                @Override
                public void onPrepared() {

                    // The reported range runs from the current playback time to the end of the
                    // playback range.
                    long begin = playbackManager.getCurrentTime();
                    long end = playbackManager.getPlaybackRangeEnd();

                    DefaultPlayerFragment.this.onRangeChanged(begin, end);

                    // Autoplay after prepare happens only when the fragment was playing at its
                    // last onPause; before any pause statusBeforePause is null and this is
                    // skipped.
                    if (playRequested && statusBeforePause == MediaPlayerStatus.PLAYING) {
                        mediaPlayer.play();
                    }
                }

                @Override
                public void onRateChange(float rate) {
                }

                @Override
                public void onTimeChanged(TimeRange range, float time) {

                    // Sometimes this can come in super quick succession, so don't overwhelm the message queue
                    long timeMs = System.currentTimeMillis();
                    // The 500 ms gap is measured from the last forwarded event: events at t=1000,
                    // 1200 and 1500 forward the first and third and drop the second.
                    if (lastTimeChangeMillis == 0 || timeMs - lastTimeChangeMillis >= 500) {

                        lastTimeChangeMillis = timeMs;

                        // The float time is cast to long, dropping any fraction.
                        DefaultPlayerFragment.this.onPlayerTimeChanged(range.getBegin(), range.getEnd(), (long) time);
                    }
                }

                @Override
                public void onPlaying() {

                    // Focus is held while playing, so focus changes pause and resume playback.
                    requestAudioFocus();
                    DefaultPlayerFragment.this.onPlayerPlaying();
                }

                @Override
                public void onStateChange(MediaPlayerStatus state) {

                    Timber.d("Player state changed to [%s].", state);

                    // onResume reads this to decide whether the player needs restoring.
                    playerStatus = state;

                    switch (playerStatus) {

                        // Only PAUSED reaches the subclass; every other state is just recorded.
                        case PAUSED: {
                            onPaused();
                            break;
                        }
                    }
                }

                @Override
                public void onComplete() {
                    // Marks completion before reporting the final position so the subclass sees
                    // COMPLETE as the status.
                    playerStatus = MediaPlayerStatus.COMPLETE;
                    DefaultPlayerFragment.this.onPositionChanged(mediaPlayer.getCurrentTime());
                }

                @Override
                public void onDrmError(int errorCode, int errorSubcode, String message) {
                    DefaultPlayerFragment.this.showDrmError(errorCode, errorSubcode, message);
                }

                @Override
                public void onNativeError(int errorType, int errorSource, String errorData) {

                    // Error type and source are formatted as "type, source" into the error string
                    // resource; errorData is appended only when present, then the activity
                    // finishes.
                    String msg = getString(R.string.vod_player_error, String.format("%d, %d", errorType, errorSource));
                    if (errorData != null) msg = msg + ", " + errorData;

                    DefaultPlayerFragment.this.showErrorAndFinish(msg);
                }

                @Override
                public void onError(PSDKErrorCode errorCode) {
                    DefaultPlayerFragment.this.showPlayerError(errorCode);
                }

                @Override
                public void onDimensionsChange(float height, float width) {

                    // Exact float comparison, so the view is resized only when a dimension
                    // actually changes.
                    if (width != DefaultPlayerFragment.this.videoWidth || height != DefaultPlayerFragment.this.videoHeight) {

                        DefaultPlayerFragment.this.videoWidth = width;
                        DefaultPlayerFragment.this.videoHeight = height;

                        setPlayerViewSize(DefaultPlayerFragment.this.videoWidth, DefaultPlayerFragment.this.videoHeight);
                    }
                }

                private void setPlayerViewSize(float movieWidth, float movieHeight) {

                    if (mediaPlayer != null && mediaPlayer.getView() != null) {

                        int newWidth = 0;
                        int newHeight = 0;

                        Log.i(logTag, "Original movie size: " + movieWidth + "x" + movieHeight);

                        // Relies on the fragment still having its view; the frame's measured size
                        // is the box the video must fit.
                        FrameLayout frameLayout = getView().findViewById(R.id.playerFrame);

                        int frameWidth = frameLayout.getWidth();
                        int frameHeight = frameLayout.getHeight();
                        float frameRatio = (float)frameWidth/(float)frameHeight;

                        // A zero dimension falls back to the frame size, so movieRatio equals
                        // frameRatio and the first branch makes the view fill the frame.
                        if (movieWidth == 0 || movieHeight == 0) {
                            movieWidth = (float)frameWidth;
                            movieHeight = (float)frameHeight;
                        }

                        float movieRatio = movieWidth/movieHeight;

                        // Frame 1920x1200 has ratio 1.6. A 1920x800 movie (ratio 2.4) takes the
                        // else branch and becomes 1920x800. A 4:3 movie (ratio 1.33) becomes
                        // 1600x1200.
                        if (movieRatio <= frameRatio) {
                            // Movie is narrower than the frame: keep its aspect ratio using the frame height.
                            newHeight = frameHeight;
                            // The int cast truncates, so the width can be a pixel short of the
                            // exact ratio.
                            newWidth = (int) (newHeight * movieRatio);
                        } else {
                            // Movie is wider than the frame: keep its aspect ratio using the frame width.
                            newWidth = frameWidth;
                            // Same truncation on the height; 1920 / 2.4 gives 800.
                            newHeight = (int) (newWidth * (1 / movieRatio));
                        }

                        Log.i(logTag, "Setting player view size to: " + newWidth + "x" + newHeight);

                        // Gravity.CENTER puts the leftover space of the frame evenly on both sides
                        // as bars.
                        mediaPlayer.getView().setLayoutParams(
                                new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.CENTER));

                    } else {

                        Log.w(logTag, "Unable to find player view.");
                    }
                }
            };

    private final DrmManager.DrmManagerEventListener drmListener = new DrmManager.DrmManagerEventListener() {
        @Override
        public void onError(long errorCode, long errorSubcode, String errorString) {
            // Any exception while building or showing the dialog is logged instead of propagating
            // back into the DRM manager.
            try {
                DefaultPlayerFragment.this.showDrmError(errorCode, errorSubcode, errorString);
            } catch (Exception ex) {
                LogUtils.logException(ex);
                Timber.d(ex.getMessage());
            }
        }

        @Override
        public void onRetry() {
            Log.e(logTag, "Reset player.");
            try {
                // Analytics is stopped and restarted on the same player before the reset, then the
                // subclass is told through onPlayerReset so it can load the video again.
                DefaultPlayerFragment.this.restartPlayer();
                mediaPlayer.reset();

                onPlayerReset();
            } catch (MediaPlayerException e) {
                // A failed reset goes through handleError, which shows an error and finishes the
                // activity.
                DefaultPlayerFragment.this.handleError(e);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_player, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here because initPlayerView needs the inflated view from onCreateView and the
        // managers need the activity.
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restore a suspended player when the activity operations are resumed
        if (playerStatus == MediaPlayerStatus.SUSPENDED) {
            try {

                Timber.d("Player restored as activity operations are resumed");

                // The player's own status is checked as well, so restore is called only on a
                // player that is still suspended.
                if (mediaPlayer.getStatus() == MediaPlayerStatus.SUSPENDED) {
                    mediaPlayer.restore();
                }

                // Playback resumes only if it was playing at the last onPause, and focus is
                // requested again because onPause abandoned it.
                resumeIfPlaying();
                requestAudioFocus();

            } catch (MediaPlayerException e) {
                Timber.d("Exception occured while restoring mediaPlayer");
                handleError(e);
            }
        } else {
            Timber.d("mediaPlayer status is " + playerStatus);
        }
    }

    /**
     * Shared by onResume and an audio focus gain; nothing happens unless the status saved in
     * onPause was PLAYING.
     */
    private void resumeIfPlaying() {

        if (statusBeforePause == MediaPlayerStatus.PLAYING) {

            play();
        }
    }

    @Override
    public void onPause() {

        Timber.d("Player activity paused.");

        // Activity Pause
        super.onPause();

        // After releasePlayer the player is null and nothing is saved; otherwise the manager is
        // assumed alive alongside it.
        if (mediaPlayer != null) {

            statusBeforePause = playbackManager.getStatus();
            pausedPosition = playbackManager.getCurrentTime();

            // While playing, the saved status is also copied into playerStatus so onResume sees
            // the same value.
            if (playbackManager.isPlaying()) {
                statusBeforePause = playbackManager.getStatus();
                playerStatus = statusBeforePause;
            }
        }

        // Focus is dropped on every pause, whether or not a player exists.
        abandonAudioFocus();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Releases managers, player and analytics once the fragment is destroyed.
        releasePlayer();
    }

    protected void pause() {

        try {

            playbackManager.pause();

        } catch (MediaPlayerException e) {
            handleError(e);
        }
    }

    /**
     * Analytics is stopped first; every branch then reaches showErrorAndFinish, so any handled
     * error ends the host activity.
     */
    private void handleError(Exception e) {

        analytics.stop();

        if (e instanceof MediaPlayerException) {
            MediaPlayerException mpe = (MediaPlayerException) e;
            // Logged at info level, wrapped in a new exception whose message is the player error
            // code.
            LogUtils.logInfo(new Exception(String.valueOf(mpe.getErrorCode()), e));
            showPlayerError(mpe.getErrorCode());
        } else {
            if (e != null) {
                LogUtils.logException(e);
                showErrorAndFinish(e.getMessage());
            } else {
                LogUtils.logException(e);
                // With a null exception no code is known, so the message uses "UNKNOWN".
                showPlayerError(null);
            }
        }
    }

    protected void play() {

        try {

            playbackManager.play();

        } catch (MediaPlayerException e) {
            handleError(e);
        }
    }

    protected void playPause() {

        try {

            playbackManager.playPauseVideo();

        } catch (MediaPlayerException e) {
            handleError(e);
        }
    }

    protected void resetPlayer() {

        try {

            mediaPlayer.reset();

        } catch (MediaPlayerException ex) {
            handleError(ex);
        }
    }

    /**
     * Takes seconds but compares in milliseconds and ignores seeks within 3 s: at 61000 ms, 62 s
     * gives a 1000 ms gap and no seek, while 65 s gives 4000 ms and seeks.
     */
    protected void seekLocal(long progressSecs) {

        try {
            long currentTime = playbackManager.getCurrentTime();
            long progressMs = progressSecs * 1000;

            if (Math.abs(currentTime - progressMs) > 3000) {
                playbackManager.seekToLocal(progressMs);
            }

        } catch (MediaPlayerException e) {
            handleError(e);
        }
    }

    protected void seekTo(long progressSecs) {

        try {
            // Unlike seekLocal, the value is passed in seconds without conversion or a minimum
            // distance.
            playbackManager.seek(progressSecs);

        } catch (MediaPlayerException e) {
            handleError(e);
        }
    }

    /**
     * Handles audio focus changes while playing.
     */
    private void handleAudioFocusChange(int focusChange) {

        Timber.d("onAudioFocusChange " + focusChange);

        // Focus gain resumes only if the status saved at the last onPause was PLAYING.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                resumeIfPlaying();
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
            // Permanent and transient loss are handled alike: pause, but only when actually
            // playing.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus: pause playback.
                if (playbackManager.isPlaying()) pause();
                break;
            // Ducking is allowed, and the code changes neither playback nor volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing

                break;
        }
    }

    private void requestAudioFocus() {

        // Needs the fragment attached to an activity to reach the audio service.
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        // Request audio focus for playback
        int result = audioManager.requestAudioFocus(focusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        // The result is only logged; playback is not stopped when focus is denied.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

            Timber.d("Gained audio focus.");
        }
    }

    private void abandonAudioFocus() {

        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        // The same listener instance given to requestAudioFocus must be passed here for the
        // request to be released.
        audioManager.abandonAudioFocus(focusChangeListener);

        Timber.d("Abandoned audio focus.");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    /**
     * The order matters: the managers need both the player from initPlayer and the frame from
     * initPlayerView.
     */
    private void initComponents() {

        // Create the player.
        initPlayer();

        // Create player frame.
        initPlayerView();

        // Create managers.
        initManagers();
    }

    /**
     * bookmark is the start position handed to setupVideo; the DRM token is set and the caller's
     * Media gets the manifest URL before setup begins.
     */
    protected void loadVideo(VideoItem item, Media media, long bookmark) {

        Timber.d("Local time before media resource is set: " + playbackManager.getLocalTime() + ".");

        try {
            if (drmManager != null) {
                drmManager.setToken(item.getToken());
            }

            media.manifestUrl = item.getUrl();
            analytics.setMedia(media);
            playbackManager.setupVideo(item, bookmark);


        } catch (IllegalArgumentException iae) {
            // Each of the three failure types ends in handleError, which shows an error and
            // finishes the activity.
            handleError(iae);
        } catch (IllegalStateException ise) {
            handleError(ise);
        } catch (MediaPlayerException me) {
            handleError(me);
        }
    }

    protected void loadVideoFromStart(VideoItem item, Media media) {
        // A bookmark of 0 starts from the beginning.
        loadVideo(item, media, 0);
    }

    /**
     * Initialize the video player view.
     */
    private void initPlayerView() {

        this.playerFrame = getView().findViewById(R.id.playerFrame);

        // This hook runs before initManagers, so the playback manager does not exist yet and the
        // play, pause and seek wrappers cannot be used from it.
        onPlayerFrameReady();
    }

    private void initManagers() {

        // The playback manager gets the application context, while the player itself was built
        // with the activity.
        playbackManager = ManagerFactory.getPlaybackManager(mediaPlayer, getActivity().getApplicationContext());
        playbackManager.addEventListener(playbackListener);
        playbackManager.setViewGroup(playerFrame);

        drmManager = ManagerFactory.getDrmManager(mediaPlayer);
        drmManager.addEventListener(drmListener);
    }

    /**
     * Initialize the player.
     */
    private void initPlayer() {

        // Analytics is started on the new player right away, so it also covers events raised
        // during setup.
        mediaPlayer = new DefaultMediaPlayer(getActivity());
        analytics = PlayerAnalyticsFactory.createPlayerAnalytics(getContext().getApplicationContext());
        analytics.start(mediaPlayer);
    }

    /**
     * Update analytics event references
     */
    protected void updateAnalyticsEvent() {

        // Passes the latest playing event held by the SCAManager singleton.
        analytics.updateEvent(SCAManager.getInstance().latestPlayingEvent);
    }

    private void showErrorAndFinish(String message) {

        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        // Finishing the activity ends playback for the whole screen, not just this fragment.
        getActivity().finish();
    }

    /**
     * Properly release the player attached to the {@code fragment}.
     */
    private void releasePlayer() {

        // The frame is emptied first, so the player view leaves the hierarchy before the player is
        // released.
        playerFrame.removeAllViews();

        // After the first release the player is null, so a second call only clears views and
        // status.
        if (mediaPlayer != null) {

            analytics.stop();

            releaseMediaPlayer(mediaPlayer);

            mediaPlayer = null;
        }

        // RELEASED keeps onResume from trying to restore the player.
        playerStatus = MediaPlayerStatus.RELEASED;
    }

    /**
     * Release given media player.
     *
     * @param mediaPlayer
     *            to be released.
     */
    private void releaseMediaPlayer(MediaPlayer mediaPlayer) {

        // Managers go first so they stop using the player before it is released.
        destroyManagers();

        mediaPlayer.release();
    }

    private void destroyManagers() {

        playbackManager.destroy();
        drmManager.destroy();
    }

    /**
     * Show a player error and finish the activity.
     */
    private void showPlayerError(PSDKErrorCode errorCode) {

        // The integer from the error code, or "UNKNOWN" for null, is formatted into the error
        // string resource.
        String message = getString(R.string.vod_player_error, errorCode != null ? String.valueOf(errorCode
                .getError()) : "UNKNOWN");
        showErrorAndFinish(message);
    }

    private void restartPlayer() {

        analytics.stop();
        // Analytics is re-attached to the same player instance.
        analytics.start(mediaPlayer);
    }

    /**
     * Show a DRM error dialog.
     */
    private void showDrmError(long errorCode, long errorSubcode, String errorMessage) {

        DRMErrorDialog dialog = new DRMErrorDialog(getActivity());

        Bundle args = new Bundle();

        // An empty message is rebuilt from the raw codes through the app's resources; a non-empty
        // one is shown as given.
        if (errorMessage.isEmpty()) {

            // Resolve error string resource from raw error values.

            errorMessage = DrmManager.buildMessage(errorCode, errorSubcode,
                    getActivity().getPackageName(), getActivity().getResources());

            args.putString("message", errorMessage);

        } else {

            // TODO Check that the error message is mapped to a UI message
            args.putString("message", errorMessage);
        }

        dialog.setArguments(args);
        dialog.show();
    }

    /**
     * Notify the Fragment that the player frame is ready (i.e. has been inflated).
     */
    abstract protected void onPlayerFrameReady();

    /**
     * Called from onComplete with the player's final time.
     */
    abstract protected void onPositionChanged(long position);

    /**
     * Called from onPrepared with the current time and the end of the playback range.
     */
    abstract protected void onRangeChanged(long begin, long end);

    /**
     * Called at most once per 500 ms, with time truncated to a long.
     */
    abstract protected void onPlayerTimeChanged(long begin, long end, long time);

    /**
     * Receives the bufferEmpty flag from the buffer-complete event.
     */
    abstract protected void onBufferingChanged(boolean enabled);

    /**
     * Called when the player reports the PAUSED state.
     */
    abstract protected void onPaused();

    abstract protected void onPlayerSeekCompleted(long position);

    /**
     * Called after a DRM retry has reset the player, the point where a subclass can load the video
     * again.
     */
    abstract protected void onPlayerReset();

    /**
     * Called after audio focus has been requested for playback.
     */
    abstract protected void onPlayerPlaying();

    abstract protected void onPlayerBufferStart();
}
