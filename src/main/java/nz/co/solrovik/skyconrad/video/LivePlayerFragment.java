/*
 * Plays a live channel and drives its overlay controls. The channel comes in the fragment
 * arguments and goes to a LiveStreamingDataSource that requests a concurrency lock; onSuccess then
 * loads the unlocked stream URL and token. Once playing, lock updates start and a 15-second timer
 * compares the EPG event at the on-screen time with SCAManager's latest playing event, telling the
 * host activity when they differ. seekOffset, seconds behind live within an 1800-second window, is
 * shared by the seek, forward, rewind and go-to-live controls and the event check, and
 * releaseStreaming stops the timer and updates and unlocks the stream.
 */
package nz.co.solrovik.skyconrad.video;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.datasource.LiveStreamingDataSource;
import nz.co.solrovik.skyconrad.managers.SCAManager;
import nz.co.solrovik.skyconrad.managers.SkyMasterManager;
import nz.co.solrovik.skyconrad.model.MPXChannelData;
import nz.co.solrovik.skyconrad.network.response.concurrency.ConcurrencyResult;
import nz.co.solrovik.skyconrad.utils.LogUtils;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SettingSharedPrefData;
import nz.co.solrovik.vod.data.dao.EpgDao;
import nz.co.solrovik.vod.data.model.Event;
import nz.co.solrovik.vod.player.DefaultPlayerFragment;
import nz.co.solrovik.vod.player.model.VideoItem;
import nz.co.solrovik.vod.playervod.DialogMessageFragment;
import nz.co.solrovik.vod.playervod.Media;
import nz.co.solrovik.vod.playervod.PlayerView;
import nz.co.solrovik.vod.ui.player.BasePlayerControllerView;
import nz.co.solrovik.vod.ui.player.LiveControllerListener;
import nz.co.solrovik.vod.ui.player.LivePlayerControllerView;

import timber.log.Timber;

public class LivePlayerFragment
        extends DefaultPlayerFragment
        implements DialogMessageFragment.OnNegativeActionListener, DialogMessageFragment
        .OnPositiveActionListener, PlayerView, LiveControllerListener
{

    private static final String logTag = LivePlayerFragment.class.getSimpleName();

    /**
     * Looked up from rootView by initControllerView, which runs again on every configuration
     * change, so the field always points at the current layout's controller.
     */
    private LivePlayerControllerView controllerView;
    private ViewGroup rootView;

    /**
     * Either the dialog created by showErrorDialog or one found by its tag after the activity is
     * recreated; both dialog button callbacks dismiss through this field.
     */
    private DialogMessageFragment dialogFragment;

    /**
     * Runs checkEventChanged on the Timer's own background thread; it is cancelled on pause, on
     * release and before each restart.
     */
    private Timer eventTimer;

    /**
     * Created once in initDataSource and kept across configuration changes because the fragment
     * instance is retained.
     */
    private LiveStreamingDataSource dataSource;

    /**
     * The host activity, cast in onActivityCreated, so that activity must implement
     * EventChangedListener or the cast throws ClassCastException.
     */
    private EventChangedListener eventListener;

    /**
     * Seconds behind the live edge, with 0 meaning live; forward and rewind keep it between 0 and
     * 1800 when it starts in that range, and checkEventChanged subtracts it from the current time.
     */
    private int seekOffset;
    private MPXChannelData channelData;
    /**
     * Latest duration reported by onPlayerTimeChanged; seekToPlayer maps seekOffset onto it.
     */
    private long streamDuration;

    /**
     * Set from the channel's description and title in applyChannel and exposed through the public
     * getters.
     */
    private String programDetails;
    private String programTitle;

    public static LivePlayerFragment newInstance(MPXChannelData mpxChannelData)
    {
        LivePlayerFragment f = new LivePlayerFragment();

        Bundle args = new Bundle();
        // The same key is written in onSaveInstanceState and read back in onCreate and
        // onActivityCreated.
        args.putSerializable("extra.mpx.channel.data", mpxChannelData);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams
                        .FLAG_FULLSCREEN);

        Bundle args = getArguments();
        channelData = (MPXChannelData)args.getSerializable("extra.mpx.channel.data");

        // A retained instance survives configuration changes, keeping dataSource, the timer and
        // seekOffset; onCreate is not called again for that instance.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the data in case the fragment ends up being recreated by systems
        outState.putSerializable("extra.mpx.channel.data", channelData);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Analytics are updated on every activity creation, and changeChannel updates them again
        // on each call.
        updateAnalyticsEvent();

        // Tapping the root view only ever shows the controls, never hides them.
        InstrumentationCallbacks.setOnClickListenerCalled(rootView, v -> onControlsClick(v));

        // get reference to an already shown dialog fragment
        dialogFragment = (DialogMessageFragment)this.getActivity().getSupportFragmentManager()
                                                    .findFragmentByTag("dialog_fragment");
        // The data source must exist before applyChannel below and before any player callback that
        // uses it.
        initDataSource();

        eventListener = (EventChangedListener)getActivity();

        // On recreation the saved channel replaces the one from the arguments, so a channel chosen
        // through changeChannel is the one restored.
        if (savedInstanceState != null) {
            // Restore the channel data from the saved state
            channelData = (MPXChannelData)savedInstanceState.getSerializable("extra.mpx.channel.data");
        } else {
            // Show the controls at the start
            showControls();
        }

        // Runs after the channel is settled, so the saved last-watched ID and the lock request use
        // the restored channel.
        applyChannel();
    }

    private void onControlsClick(View v) {
        // Show the Controls if they aren't visible
        if (!isControlsVisible()) {
            showControls();
        }
    }

    private void applyChannel()
    {
        // With no channel nothing is requested, and the controls stay in the buffering state set
        // in onCreateView.
        if (channelData != null) {
            SettingSharedPrefData.saveLastChannelWatchedId(getContext(), channelData.getChannelId());
            dataSource.setMpxChannelData(channelData);

            // The fragment passed itself to the data source in initDataSource, and onSuccess
            // receives the concurrency result carrying the unlocked stream URL and token.
            dataSource.getConcurrencyLock();

            setProgramDetails(channelData.getChannelDescription());
            setProgramTitle(channelData.getTitle());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Visibility and seek bar progress are read before initControllerView replaces the
        // reference, then reapplied to the freshly looked-up view.
        Boolean controlsVisible = isControlsVisible();
        int position = controllerView.getSeekBarProgress();

        initControllerView();

        controllerView.setSeekBarProgress(position);

        if (controlsVisible) {
            showControls();
        }
    }

    @Override
    public void onPaused()
    {
        // No event checks run while paused; onPlayerPlaying creates a new timer when playback
        // resumes.
        if (eventTimer != null) {
            eventTimer.cancel();
        }
        //Change pause button to play button
        controllerView.updateStatus(BasePlayerControllerView.PlayerStatus.PAUSE);
    }

    @Override
    public void onPositionChanged(long position)
    {
        // Any position change ends live playback here: the stream is released and the host
        // activity is closed.
        releaseStreaming();
        getActivity().finish();
    }

    @Override
    public void onPlayerPlaying()
    {
        // Start checking that no one else is using the token
        dataSource.startConcurrencyLockUpdates();
        // Start checking whether the playing event has changed
        startEventTimer();
        controllerView.updateStatus(BasePlayerControllerView.PlayerStatus.PLAY);
    }

    @Override
    public void onPlayerTimeChanged(long currentPosition, long duration, long currentDuration)
    {
        // Only the duration is kept and the positions are ignored; the seek controls are then
        // re-evaluated from seekOffset.
        this.streamDuration = duration;
        updateSeekControls();
    }

    @Override
    public void onBufferingChanged(boolean playing)
    {
        //Sets the status as Pause if not playing, otherwise Play/Pause
        BasePlayerControllerView.PlayerStatus playerStatus = playing ? BasePlayerControllerView.PlayerStatus.PLAY :
                BasePlayerControllerView.PlayerStatus.PAUSE;
        controllerView.updateStatus(playerStatus);
    }

    @Override
    public void onPlayerBufferStart() {
        // Set the status to Buffering
        BasePlayerControllerView.PlayerStatus playerStatus = BasePlayerControllerView.PlayerStatus.BUFFERING;
        controllerView.updateStatus(playerStatus);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.live_player_view, container, false);

        // Instantiate the custom Controller View Layout (the Container for Controls)
        initControllerView();

        // Set the initial state to Buffering until Live starts
        controllerView.updateStatus(BasePlayerControllerView.PlayerStatus.BUFFERING);

        // With seekOffset still 0, forward is disabled (0 < 30) and rewind enabled (1800 - 0 >=
        // 15).
        updateSeekControls();



        return rootView;
    }

    private void initControllerView()
    {
        // Get the Controller View which overlays the entire screen
        controllerView = rootView.findViewById(R.id.videoControlsView);
        // The fragment receives play, pause, forward, rewind, seek, go-to-live and close requests
        // from this controller.
        controllerView.setPlayerControllerListener(this);
    }

    private void startEventTimer() {
        // Cancelling first stops repeated onPlayerPlaying calls from stacking timers. A cancelled Timer
        // cannot be rescheduled, so a new one is created.
        if (eventTimer != null) {
            eventTimer.cancel();
        }
        eventTimer = new Timer();
        TimerTask checkIfPlayingEventChangedTimer = new TimerTask() {
            @Override
            public void run()
            {
                Timber.d("checkIfPlayingEventChangedTimer");
                checkEventChanged(seekOffset);
            }
        };
        // The first check runs immediately, then every 15000 ms.
        eventTimer.schedule(checkIfPlayingEventChangedTimer, 0, 15000);
    }

    private void checkEventChanged(int offset) {
        // Synchronised time in seconds minus seekOffset gives the instant currently on screen; at
        // 1,000,000 s with seekOffset 60 the lookup uses 999,940.
        long now = (SkyMasterManager.getSynchronisedDateTime().getTimeInMillis() / 1000) - offset;
        // Both bounds are that same instant on this channel; only the first returned event is
        // used.
        ArrayList<Event> eventList = new EpgDao().getEventsBetweenDates(now, now, channelData.getChannelId());
        if (eventList != null && eventList.size() > 0) {
            Event ev = eventList.get(0);
            // The EPG record is copied into the app's own Event model, with its genres joined into
            // one string, before it is compared or handed on.
            nz.co.solrovik.skyconrad.model.Event event = nz.co.solrovik.skyconrad.model.Event.createEvent(ev.getId(),
                    ev.getChannelNumber(), ev.getTitle(), ev.getSynopsis(),
                    nz.co.solrovik.skyconrad.model.Event.createGenreString(ev.getRealmGenres()), ev.getRating(), ev.getStart(),
                    ev.getEnd(), ev.getSeriesId());
            // Nothing is reported until SCAManager has a latest playing event, and a differing ID
            // is reported on each tick, since this method does not change latestPlayingEvent; the
            // listener runs on the timer thread, not the main thread.
            if (SCAManager.getInstance().latestPlayingEvent != null && !SCAManager.getInstance().latestPlayingEvent.id.equals(event.id)) {
                eventListener.onEventChanged(event);
            }
        }
    }

    private void initDataSource() {
        // Guarded so a retained fragment keeps its existing data source and lifecycle binding when
        // the activity is recreated.
        if (dataSource == null) {
            dataSource = new LiveStreamingDataSource(getContext(),
                    this, this.getLifecycle());
        }
    }

    private boolean isControlsVisible() {
        return getControls().getVisibility() == View.VISIBLE;
    }

    private void showControls()
    {
        getControls().setVisibility(View.VISIBLE);
    }

    private View getControls() {
        return controllerView;
    }

    private void showErrorDialog(String message, Serializable data)
    {
        // The dialog carries action -1 and the given data, and setCancelable(false) forces a
        // button choice; its tag matches the lookup in onActivityCreated. A new Throwable is
        // logged to record where the dialog was raised, and any exception while showing is logged
        // rather than thrown.
        try {
            dialogFragment = new DialogMessageFragment();
            dialogFragment.setOnNegativeActionListener(this);
            dialogFragment.setOnPositiveActionListener(this);
            dialogFragment.setCancelable(false);
            dialogFragment.setAction(-1);
            dialogFragment.setMessage(message);
            dialogFragment.setData(data);
            dialogFragment.setTitle(getString(R.string.title_tech_error));
            dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog_fragment");
            LogUtils.logException(new Throwable());
        } catch (Exception e) {
            LogUtils.logException(e);
        }
    }

    @Override
    public void onDestroy()
    {
        // The lock is released before the base class tears down.
        releaseStreaming();

        super.onDestroy();
        Log.v(logTag, "Player fragment destroyed");
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }

    void releaseStreaming()
    {
        if (eventTimer != null) {
            eventTimer.cancel();
        }

        dataSource.stopConcurrencyUpdateRequests();
        dataSource.unlockConcurrency(getContext());
    }

    public String getProgramDetails()
    {
        return programDetails;
    }

    private void setProgramDetails(String programDetails)
    {
        this.programDetails = programDetails;
    }

    public String getProgramTitle()
    {
        return programTitle;
    }

    private void setProgramTitle(String programTitle)
    {
        this.programTitle = programTitle;
    }

    @Override
    public void onPlayerFrameReady()
    {

    }

    @Override
    public void onError(String message)
    {
        // The current channel is attached as the dialog's data.
        showErrorDialog(message, channelData);
    }

    @Override
    public void onSuccess(ConcurrencyResult concurrencyResult, Media media)
    {
        // A lock can arrive after the user has left the screen; only a resumed fragment starts
        // playback, otherwise the activity is finished.
        boolean isResume = isResumed();
        if (isResume) {
            // Playback uses the unlocked URL and concurrency token and loads from the start of
            // that stream.
            VideoItem videoItem = new VideoItem(concurrencyResult.getUnlockedStreamUrl(), concurrencyResult.getConcurrencyToken());
            loadVideoFromStart(videoItem, media);
        } else {
            LogUtils.logInfo(new Exception("GetConcurrencyLock success after exit player screen"));
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    @Override
    public void onRangeChanged(long position, long duration)
    {
    }

    @Override
    public void onPlayerSeekCompleted(long position)
    {

    }

    @Override
    public void onPlayerReset()
    {

    }

    @Override
    public void onPositiveActionClick(int action, Serializable data)
    {
        // The positive button only dismisses the dialog, leaving the player open.
        dialogFragment.dismiss();
    }

    @Override
    public void onNegativeActionClick(int action)
    {

        // The negative button dismisses the dialog and also closes the player activity.
        dialogFragment.dismiss();
        getActivity().finish();

    }


// Live Controls

    public interface EventChangedListener {
        /**
         * Implemented by the host activity; it receives the event now on screen, called from the
         * timer thread.
         */
        void onEventChanged(nz.co.solrovik.skyconrad.model.Event event);
    }

    public void changeChannel(MPXChannelData channelData)
    {
        // Analytics are updated even when the call then returns early, which happens if either
        // channel is null or the IDs match. Otherwise the current lock updates stop and the stream
        // is unlocked before the data source gets the new channel, and getConcurrencyLock comes
        // last, with its result arriving in onSuccess.
        updateAnalyticsEvent();

        // Don't begin if the new channel is the same as the current
        if (this.channelData == null || channelData == null
                || this.channelData.getChannelId().equals(channelData.getChannelId()))
        {
            return; // Exit now if nothing has changed
        }

        // Reset the Seek to Now
        seekOffset = 0;
        // seekOffset was just reset, so the controls show live before the controller itself is
        // reset.
        updateSeekControls();
        controllerView.reset();

        // Set the new channel
        this.channelData = channelData;

        // Stop the concurrency updates for the current stream
        dataSource.stopConcurrencyUpdateRequests();

        // Unlock the current stream to ensure that we can view the new stream
        dataSource.unlockConcurrency(getContext());

        // Reset the current state of the Player
        resetPlaybackState();

        // Set the channel to the data source
        dataSource.setMpxChannelData(channelData);

        // Starting Live Playback for the new channel
        dataSource.getConcurrencyLock();
    }


    /**
     * When changing channel we need to reset all controls to playback from Live
     */
    private void resetPlaybackState() {
        resetPlayer();
    }

    @Override
    public void seekToPlayer(int seek)
    {
        Timber.d("seekToPlayer = " + seek);

        // The step size uses integer division: streamDuration 3600 gives 3600 / 1800 = 2, so seek
        // 60 goes to 3600 - 2 * 60 = 3480. A duration under 1800 gives step 0, so every seek lands
        // on streamDuration.
        seekOffset = seek;

        // Existing UI controls calculate start at 0 rather than the default which
        // implies in reverse.  So the seek position is adjusted based on this
        updateSeekControls();

        // Standard offset position for implementation on Legacy controls.
        seekTo((int)streamDuration - ((int)(streamDuration / 1800) * seekOffset));
    }

    private void updateSeekControls()
    {
        // Determine and adjust the status of the Player Controls if the offset is inaccessible
        int threshold = 30;
        // Forward needs at least 30 behind live: seekOffset 29 disables it and 30 enables it.
        controllerView.setForwardEnabled(!(seekOffset < threshold));

        threshold = 15;
        // Rewind stays enabled while at least 15 remain before the 1800 limit, that is, for
        // seekOffset up to 1785.
        int rewind = (1800-seekOffset); // Set to be half of an hour
        controllerView.setRewindEnabled(rewind >= threshold);
        controllerView.enableRewindAndForwardBtn();
    }

    @Override
    public void play()
    {
        // play and pause both toggle through playPause, so the result depends on the player's
        // current state rather than on which button fired.
        playPause();
    }

    @Override
    public void pause()
    {
        playPause();
    }

    @Override
    public void forward() {
        // Seek forward 30s or to current live
        int seekAmount = 30;

        // The step is 30 or whatever remains to live: seekOffset 20 steps 20 to reach 0, while
        // seekOffset 100 steps to 70.
        int seekOffsetAmount = seekOffset;

        if(seekOffsetAmount < seekAmount) {
            seekAmount = seekOffsetAmount;
        }

        // progress is max minus the new offset, and seekToPlayer receives max - progress, which is
        // that new offset again.
        int progress =  controllerView.getSeekBar().getMax() - (seekOffsetAmount - seekAmount);

        Timber.d("progress = " + progress);

        controllerView.seekToPosition(progress);
        seekToPlayer(controllerView.getSeekBar().getMax() - progress);
    }

    @Override
    public void rewind() {
        // Seek back 15s or to the start of the half hour window
        int seekAmount = 15;

        // The step is 15 or whatever remains to the 1800 limit: seekOffset 1790 steps 10 to reach
        // 1800, while seekOffset 100 steps to 115.
        int rewindOffsetAmount = 1800-seekOffset;

        if (rewindOffsetAmount < seekAmount) {
            seekAmount = rewindOffsetAmount;
        }

        // As in forward, progress is max minus the new offset, so seekToPlayer below receives
        // seekOffset + seekAmount.
        int progress =  controllerView.getSeekBar().getMax() - (seekOffset + seekAmount);

        Timber.d("progress = " + progress);

        controllerView.seekToPosition(progress);
        seekToPlayer(controllerView.getSeekBar().getMax() - progress);
    }

    @Override
    public void close()
    {
        // Closes the host activity; destroying it destroys this fragment, whose onDestroy releases
        // the stream.
        getActivity().finish();
    }

    @Override
    public void go2Live()
    {
        // Pins the seek bar to its maximum and the offset to 0, which seekToPlayer turns into a
        // seek to streamDuration.
        controllerView.seekToPosition(controllerView.getSeekBar().getMax());
        seekToPlayer(0);
    }
}
