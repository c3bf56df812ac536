// Stand-in for Adobe media-core's MediaPlayerItem (com.adobe.mediacore.MediaPlayerItem): a loaded resource, as its HLS
// playlists describe it.
package com.adobe.mediacore;

import com.adobe.mediacore.drm.DRMMetadata;
import com.adobe.mediacore.info.Profile;

import java.util.Collections;
import java.util.List;

public class MediaPlayerItem {

    private final MediaResource resource;
    private final long duration;
    private final boolean live;
    private final DRMMetadata drmMetadata;
    private final boolean trickPlaySupported;
    private final List<Profile> profiles;
    private final Profile selectedProfile;

    MediaPlayerItem(MediaResource resource, long duration, boolean live, DRMMetadata drmMetadata,
                    boolean trickPlaySupported, List<Profile> profiles, Profile selectedProfile) {
        this.resource = resource;
        this.duration = duration;
        this.live = live;
        this.drmMetadata = drmMetadata;
        this.trickPlaySupported = trickPlaySupported;
        this.profiles = Collections.unmodifiableList(profiles);
        this.selectedProfile = selectedProfile;
    }

    public MediaResource getResource() {
        return resource;
    }

    /** Milliseconds: the sum of the playlist's segment durations. */
    long getDuration() {
        return duration;
    }

    /** A playlist that has no end tag is live. */
    public boolean isLive() {
        return live;
    }

    /** A playlist with an encryption key is protected. */
    public boolean isProtected() {
        return drmMetadata != null;
    }

    DRMMetadata getDrmMetadata() {
        return drmMetadata;
    }

    /** A master playlist that lists I-frame playlists supports trick play. */
    public boolean isTrickPlaySupported() {
        return trickPlaySupported;
    }

    public List<Float> getAvailablePlaybackRates() {
        return Collections.singletonList(1f);
    }

    public List<Profile> getProfiles() {
        return profiles;
    }

    /** The profile being played: the master playlist's first variant, or null for a media playlist alone. */
    public Profile getSelectedProfile() {
        return selectedProfile;
    }
}
