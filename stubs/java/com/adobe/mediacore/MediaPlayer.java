// Stand-in for Adobe media-core's MediaPlayer (com.adobe.mediacore.MediaPlayer). A renderer is not rebuilt: the player
// loads the HLS playlists of its resource (duration, live or not, protection, profiles), moves through its states,
// advances its playhead on the clock while playing and seeks it, and tells its listeners on the main thread. It
// decodes and draws nothing; its view is a plain view.
package com.adobe.mediacore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.adobe.mediacore.drm.DRMManager;
import com.adobe.mediacore.drm.DRMMetadata;
import com.adobe.mediacore.info.Profile;
import com.adobe.mediacore.metadata.Metadata;
import com.adobe.mediacore.metadata.Notification;
import com.adobe.mediacore.qos.LoadInformation;
import com.adobe.mediacore.qos.metrics.PlaybackMetrics;
import com.adobe.mediacore.timeline.Timeline;
import com.adobe.mediacore.utils.TimeRange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaPlayer {

    /** How often the playhead is reported while playing, in milliseconds. */
    private static final long TICK_MILLIS = 1000;
    private static final int TIMEOUT_MILLIS = 15000;

    private static final Executor loader = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "MediaPlayer loader");
        thread.setDaemon(true);
        return thread;
    });

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<MediaPlayerEvent, List<EventListener>> listeners = new EnumMap<>(MediaPlayerEvent.class);
    private final MediaPlayerView view;
    private final DRMManager drmManager = new DRMManager();
    private final Timeline timeline = new Timeline();

    private MediaPlayerStatus status = MediaPlayerStatus.IDLE;
    private MediaPlayerStatus statusBeforeSuspend;
    private MediaPlayerItem item;
    /** Counts the resources and resets: work and events of an earlier one are dropped. */
    private int generation;
    /** The playhead while it stands still, or where it was when it last started moving. */
    private long time;
    private long movingSince;
    private float rate = 1f;
    private int volume = 100;
    private boolean playStarted;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = getCurrentTime();
            post(MediaPlayerEvent.TIME_CHANGED, new TimeChangeEvent(now));
            if (item != null && !item.isLive() && now >= item.getDuration()) {
                time = item.getDuration();
                setStatus(MediaPlayerStatus.COMPLETE, null);
            } else {
                handler.postDelayed(this, TICK_MILLIS);
            }
        }
    };

    public MediaPlayer(Context context) {
        this.view = new MediaPlayerView(context);
    }

    // *** Listeners

    /** A listener is added once per event, however often it is given. */
    public void addEventListener(MediaPlayerEvent event, EventListener listener) {
        synchronized (listeners) {
            List<EventListener> list = listeners.get(event);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(event, list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public void removeEventListener(MediaPlayerEvent event, EventListener listener) {
        synchronized (listeners) {
            List<EventListener> list = listeners.get(event);
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    // *** Loading

    public void replaceCurrentResource(MediaResource resource) {
        replaceCurrentResource(resource, null);
    }

    /** Loads the resource's playlists in the background: INITIALIZING, then INITIALIZED or ERROR. */
    public void replaceCurrentResource(final MediaResource resource, MediaPlayerItemConfig config) {
        checkNotReleased("replaceCurrentResource");
        if (resource == null || resource.getUrl() == null) {
            throw new MediaPlayerException(PSDKErrorCode.INVALID_ARGUMENT, "No resource to load");
        }
        clear();
        setStatus(MediaPlayerStatus.INITIALIZING, null);
        final int loading = generation;
        loader.execute(() -> {
            List<LoadInformation> downloads = new ArrayList<>();
            try {
                MediaPlayerItem loaded = load(resource, downloads);
                handler.post(() -> onLoaded(loading, loaded, downloads));
            } catch (Exception e) {
                handler.post(() -> onLoadFailed(loading, resource, downloads, e));
            }
        });
    }

    private void onLoaded(int loading, MediaPlayerItem loaded, List<LoadInformation> downloads) {
        if (loading != generation) {
            return;
        }
        item = loaded;
        for (LoadInformation download : downloads) {
            post(MediaPlayerEvent.LOAD_INFORMATION_AVAILABLE, new LoadInformationEvent(download));
        }
        if (loaded.isProtected()) {
            post(MediaPlayerEvent.DRM_METADATA, new DRMMetadataInfoEvent(new DRMMetadataInfo(loaded.getDrmMetadata())));
        }
        setStatus(MediaPlayerStatus.INITIALIZED, null);
    }

    private void onLoadFailed(int loading, MediaResource resource, List<LoadInformation> downloads, Exception e) {
        if (loading != generation) {
            return;
        }
        for (LoadInformation download : downloads) {
            post(MediaPlayerEvent.LOAD_INFORMATION_AVAILABLE, new LoadInformationEvent(download));
        }
        PSDKErrorCode code = e instanceof MediaPlayerException
                ? ((MediaPlayerException) e).getErrorCode() : PSDKErrorCode.DOWNLOAD_ERROR;
        Metadata metadata = new Metadata();
        metadata.setValue("PSDK_ERROR_CODE", String.valueOf(code.getError()));
        metadata.setValue("PSDK_ERROR", code.name());
        metadata.setValue("DESCRIPTION", String.valueOf(e.getMessage()));
        metadata.setValue("URL", resource.getUrl());
        post(MediaPlayerEvent.OPERATION_FAILED,
                new NotificationEvent(new Notification(Notification.Type.ERROR, code.getError(), metadata, null)));
        setStatus(MediaPlayerStatus.ERROR, metadata);
    }

    // *** Playback

    /** Prepares from the start of a recorded item, or from the live point of a live one. */
    public void prepareToPlay() {
        checkStatus("prepareToPlay", MediaPlayerStatus.INITIALIZED);
        prepareToPlay(item.isLive() ? item.getDuration() : 0);
    }

    public void prepareToPlay(long position) {
        checkStatus("prepareToPlay", MediaPlayerStatus.INITIALIZED);
        time = clampToRange(position);
        setStatus(MediaPlayerStatus.PREPARING, null);
        post(MediaPlayerEvent.BUFFERING_BEGIN, new BufferEvent());
        final int preparing = generation;
        // In this stub nothing is downloaded before play: BUFFERING_END and PREPARED follow on the
        // next turn of the main loop. The library's player ends buffering only once media data has
        // arrived.
        handler.post(() -> {
            if (preparing != generation || status != MediaPlayerStatus.PREPARING) {
                return;
            }
            post(MediaPlayerEvent.BUFFERING_END, new BufferEvent());
            Profile profile = item.getSelectedProfile();
            if (profile != null && profile.getWidth() > 0 && profile.getHeight() > 0) {
                post(MediaPlayerEvent.SIZE_AVAILABLE, new SizeAvailableEvent(profile.getWidth(), profile.getHeight()));
            }
            setStatus(MediaPlayerStatus.PREPARED, null);
        });
    }

    /** Plays from PREPARED or PAUSED, and from the start again when COMPLETE. */
    public void play() {
        switch (status) {
            case PLAYING:
                return;
            case COMPLETE:
                time = getPlaybackRange().getBegin();
                break;
            case PREPARED:
            case PAUSED:
                break;
            default:
                throw illegalState("play");
        }
        startMoving();
    }

    public void pause() {
        switch (status) {
            case PAUSED:
                return;
            case PLAYING:
                stopMoving();
                setStatus(MediaPlayerStatus.PAUSED, null);
                return;
            default:
                throw illegalState("pause");
        }
    }

    /** Moves the playhead into the seekable range; a COMPLETE item plays again from there. */
    public void seek(long position) {
        switch (status) {
            case PREPARED:
            case PLAYING:
            case PAUSED:
            case COMPLETE:
                break;
            default:
                throw illegalState("seek");
        }
        // This stub finishes the seek at once, only moving the playhead number and posting both
        // events. The library's player has to fetch and buffer media at the new position first.
        post(MediaPlayerEvent.SEEK_BEGIN, new SeekEvent(position));
        time = clampToRange(position);
        movingSince = SystemClock.uptimeMillis();
        post(MediaPlayerEvent.SEEK_END, new SeekEvent(time));
        if (status == MediaPlayerStatus.COMPLETE) {
            startMoving();
        }
    }

    /** Seeks to a time of the content; with no ad breaks placed it is the player's time. */
    public void seekToLocal(long localPosition) {
        seek(localPosition);
    }

    public void suspend() {
        switch (status) {
            case PREPARED:
            case PAUSED:
            case COMPLETE:
                statusBeforeSuspend = status;
                break;
            case PLAYING:
                stopMoving();
                statusBeforeSuspend = MediaPlayerStatus.PAUSED;
                break;
            default:
                throw illegalState("suspend");
        }
        setStatus(MediaPlayerStatus.SUSPENDED, null);
    }

    /** Back to the status before suspend; a player that was playing comes back paused. */
    public void restore() {
        checkStatus("restore", MediaPlayerStatus.SUSPENDED);
        setStatus(statusBeforeSuspend, null);
    }

    /** Drops the current item: IDLE. */
    public void reset() {
        checkNotReleased("reset");
        clear();
        setStatus(MediaPlayerStatus.IDLE, null);
    }

    public void release() {
        if (status == MediaPlayerStatus.RELEASED) {
            return;
        }
        clear();
        setStatus(MediaPlayerStatus.RELEASED, null);
    }

    /** 0 (muted) to 100; nothing is heard either way. */
    public void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(100, volume));
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        if (item == null || !item.getAvailablePlaybackRates().contains(rate)) {
            throw new MediaPlayerException(PSDKErrorCode.INVALID_ARGUMENT, "Rate " + rate + " is not available");
        }
        if (status == MediaPlayerStatus.PLAYING) {
            time = getCurrentTime();
            movingSince = SystemClock.uptimeMillis();
        }
        this.rate = rate;
        post(MediaPlayerEvent.RATE_SELECTED, new PlaybackRateEvent(rate));
        if (status == MediaPlayerStatus.PLAYING) {
            post(MediaPlayerEvent.RATE_PLAYING, new PlaybackRateEvent(rate));
        }
    }

    // *** State

    public MediaPlayerStatus getStatus() {
        return status;
    }

    /** The loaded item, or null before INITIALIZED. */
    public MediaPlayerItem getCurrentItem() {
        return item;
    }

    public MediaPlayerView getView() {
        return view;
    }

    /** This player places no ads, so it has no ad view. */
    public CustomAdView getCustomAdView() {
        return null;
    }

    public DRMManager getDRMManager() {
        return drmManager;
    }

    public Timeline getTimeline() {
        return timeline;
    }

    /** The playhead in milliseconds. */
    public long getCurrentTime() {
        if (status != MediaPlayerStatus.PLAYING) {
            return time;
        }
        return clampToRange(time + (long) ((SystemClock.uptimeMillis() - movingSince) * rate));
    }

    public long getLocalTime() {
        return timeline.convertToLocalTime(getCurrentTime());
    }

    /** From 0 to the item's duration; a live item's range grows with its playhead. */
    public TimeRange getPlaybackRange() {
        if (item == null) {
            return TimeRange.createRange(0, 0);
        }
        long end = item.getDuration();
        if (item.isLive()) {
            end = Math.max(end, time + (status == MediaPlayerStatus.PLAYING
                    ? (long) ((SystemClock.uptimeMillis() - movingSince) * rate) : 0));
        }
        return TimeRange.createRange(0, end);
    }

    public TimeRange getSeekableRange() {
        return getPlaybackRange();
    }

    /** The part played through. */
    public TimeRange getBufferedRange() {
        TimeRange range = getPlaybackRange();
        return TimeRange.createRange(range.getBegin(), getCurrentTime() - range.getBegin());
    }

    public PlaybackMetrics getPlaybackMetrics() {
        Profile profile = item != null ? item.getSelectedProfile() : null;
        return new PlaybackMetrics(profile != null ? profile.getBitRate() : 0, 0);
    }

    // *** Helpers

    private void startMoving() {
        movingSince = SystemClock.uptimeMillis();
        setStatus(MediaPlayerStatus.PLAYING, null);
        if (!playStarted) {
            playStarted = true;
            post(MediaPlayerEvent.PLAY_START, null);
        }
        post(MediaPlayerEvent.RATE_PLAYING, new PlaybackRateEvent(rate));
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MILLIS);
    }

    private void stopMoving() {
        time = getCurrentTime();
        handler.removeCallbacks(tick);
    }

    private void clear() {
        handler.removeCallbacks(tick);
        generation++;
        item = null;
        time = 0;
        rate = 1f;
        playStarted = false;
    }

    private long clampToRange(long position) {
        TimeRange range = getPlaybackRange();
        long clamped = Math.max(range.getBegin(), position);
        return item != null && item.isLive() ? clamped : Math.min(range.getEnd(), clamped);
    }

    private void checkStatus(String operation, MediaPlayerStatus expected) {
        if (status != expected) {
            throw illegalState(operation);
        }
    }

    private void checkNotReleased(String operation) {
        if (status == MediaPlayerStatus.RELEASED) {
            throw illegalState(operation);
        }
    }

    private MediaPlayerException illegalState(String operation) {
        return new MediaPlayerException(PSDKErrorCode.ILLEGAL_STATE, operation + " is not allowed in status " + status);
    }

    private void setStatus(MediaPlayerStatus newStatus, Metadata metadata) {
        status = newStatus;
        post(MediaPlayerEvent.STATUS_CHANGED, new MediaPlayerStatusChangeEvent(newStatus, metadata));
    }

    /** Tells the event's listeners on the main thread, unless a new resource or a reset came first. */
    private void post(final MediaPlayerEvent event, final Object payload) {
        final int posted = generation;
        handler.post(() -> {
            if (posted != generation) {
                return;
            }
            List<EventListener> targets;
            synchronized (listeners) {
                List<EventListener> list = listeners.get(event);
                targets = list != null ? new ArrayList<>(list) : new ArrayList<>();
            }
            for (EventListener listener : targets) {
                deliver(event, payload, listener);
            }
        });
    }

    private static void deliver(MediaPlayerEvent event, Object payload, EventListener listener) {
        switch (event) {
            case STATUS_CHANGED:
                if (listener instanceof StatusChangeEventListener) {
                    ((StatusChangeEventListener) listener).onStatusChanged((MediaPlayerStatusChangeEvent) payload);
                }
                break;
            case SIZE_AVAILABLE:
                if (listener instanceof SizeAvailableEventListener) {
                    ((SizeAvailableEventListener) listener).onSizeAvailable((SizeAvailableEvent) payload);
                }
                break;
            case SEEK_BEGIN:
                if (listener instanceof SeekBeginEventListener) {
                    ((SeekBeginEventListener) listener).onSeekBegin((SeekEvent) payload);
                }
                break;
            case SEEK_END:
                if (listener instanceof SeekEndEventListener) {
                    ((SeekEndEventListener) listener).onSeekEnd((SeekEvent) payload);
                }
                break;
            case BUFFERING_BEGIN:
                if (listener instanceof BufferingBeginEventListener) {
                    ((BufferingBeginEventListener) listener).onBufferingBegin((BufferEvent) payload);
                }
                break;
            case BUFFERING_END:
                if (listener instanceof BufferingEndEventListener) {
                    ((BufferingEndEventListener) listener).onBufferingEnd((BufferEvent) payload);
                }
                break;
            case OPERATION_FAILED:
                if (listener instanceof NotificationEventListener) {
                    ((NotificationEventListener) listener).onNotification((NotificationEvent) payload);
                }
                break;
            case RATE_SELECTED:
                if (listener instanceof PlaybackRateSelectedEventListener) {
                    ((PlaybackRateSelectedEventListener) listener).onRateSelected((PlaybackRateEvent) payload);
                }
                break;
            case RATE_PLAYING:
                if (listener instanceof PlaybackRatePlayingEventListener) {
                    ((PlaybackRatePlayingEventListener) listener).onRatePlaying((PlaybackRateEvent) payload);
                }
                break;
            case LOAD_INFORMATION_AVAILABLE:
                if (listener instanceof LoadInformationEventListener) {
                    ((LoadInformationEventListener) listener).onLoadInformation((LoadInformationEvent) payload);
                }
                break;
            case TIME_CHANGED:
                if (listener instanceof TimeChangeEventListener) {
                    ((TimeChangeEventListener) listener).onTimeChanged((TimeChangeEvent) payload);
                }
                break;
            case PLAY_START:
                if (listener instanceof PlayStartEventListener) {
                    ((PlayStartEventListener) listener).onPlayStart();
                }
                break;
            case DRM_METADATA:
                if (listener instanceof DRMMetadataInfoEventListener) {
                    ((DRMMetadataInfoEventListener) listener).onDRMMetadataInfo((DRMMetadataInfoEvent) payload);
                }
                break;
            default:
                // No ads are placed, so no ad event is ever posted.
                break;
        }
    }

    // *** HLS playlists

    private static MediaPlayerItem load(MediaResource resource, List<LoadInformation> downloads) throws IOException {
        if (resource.getType() != MediaResource.Type.HLS) {
            throw new MediaPlayerException(PSDKErrorCode.UNSUPPORTED_FEATURE,
                    "Only HLS is played, not " + resource.getType() + ": " + resource.getUrl());
        }
        Playlist top = Playlist.fetch(new URL(resource.getUrl()), downloads);
        Playlist media = top;
        Profile selected = null;
        if (!top.variantUrls.isEmpty()) {
            // This stub always plays the first variant the master playlist lists and never changes
            // it. The library's player chooses among the profiles by bandwidth and switches
            // between them while playing.
            selected = top.profiles.get(0);
            media = Playlist.fetch(top.variantUrls.get(0), downloads);
        }
        String keyUrl = media.keyUrl != null ? media.keyUrl : top.keyUrl;
        return new MediaPlayerItem(resource, media.durationMillis, !media.ended,
                keyUrl != null ? new DRMMetadata(keyUrl) : null, top.iFrames, top.profiles, selected);
    }

    /** What the player reads of one HLS playlist, master or media. */
    private static final class Playlist {

        private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

        final List<Profile> profiles = new ArrayList<>();
        final List<URL> variantUrls = new ArrayList<>();
        boolean iFrames;
        boolean ended;
        long durationMillis;
        String keyUrl;

        static Playlist fetch(URL url, List<LoadInformation> downloads) throws IOException {
            long started = SystemClock.elapsedRealtime();
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            byte[] bytes;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
                bytes = out.toByteArray();
            }
            downloads.add(new LoadInformation(url.toString(), bytes.length, SystemClock.elapsedRealtime() - started));
            return parse(url, new String(bytes, StandardCharsets.UTF_8));
        }

        static Playlist parse(URL base, String text) throws IOException {
            String[] lines = text.split("\r?\n");
            if (lines.length == 0 || !lines[0].trim().startsWith("#EXTM3U")) {
                throw new IOException("Not an HLS playlist: " + base);
            }
            Playlist playlist = new Playlist();
            double seconds = 0;
            Map<String, String> variant = null;
            for (String raw : lines) {
                String line = raw.trim();
                if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    variant = attributes(line);
                } else if (line.startsWith("#EXT-X-I-FRAME-STREAM-INF:")) {
                    playlist.iFrames = true;
                } else if (line.startsWith("#EXTINF:")) {
                    String value = line.substring("#EXTINF:".length());
                    int comma = value.indexOf(',');
                    seconds += Double.parseDouble((comma >= 0 ? value.substring(0, comma) : value).trim());
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    playlist.ended = true;
                } else if (line.startsWith("#EXT-X-KEY:") || line.startsWith("#EXT-X-SESSION-KEY:")) {
                    Map<String, String> key = attributes(line);
                    String uri = key.get("URI");
                    if (!"NONE".equals(key.get("METHOD")) && uri != null && playlist.keyUrl == null) {
                        playlist.keyUrl = new URL(base, uri).toString();
                    }
                } else if (!line.isEmpty() && !line.startsWith("#") && variant != null) {
                    playlist.variantUrls.add(new URL(base, line));
                    playlist.profiles.add(profile(variant));
                    variant = null;
                }
            }
            playlist.durationMillis = Math.round(seconds * 1000);
            return playlist;
        }

        private static Profile profile(Map<String, String> attributes) {
            String bandwidth = attributes.get("BANDWIDTH");
            int width = 0;
            int height = 0;
            String resolution = attributes.get("RESOLUTION");
            if (resolution != null && resolution.contains("x")) {
                width = Integer.parseInt(resolution.substring(0, resolution.indexOf('x')));
                height = Integer.parseInt(resolution.substring(resolution.indexOf('x') + 1));
            }
            return new Profile(bandwidth != null ? Integer.parseInt(bandwidth) : 0, width, height);
        }

        private static Map<String, String> attributes(String line) {
            Map<String, String> attributes = new java.util.HashMap<>();
            Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
            while (matcher.find()) {
                String value = matcher.group(2);
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                attributes.put(matcher.group(1), value);
            }
            return attributes;
        }
    }
}
