// Stand-in for Adobe media-core's MediaPlayerStatusChangeEvent (com.adobe.mediacore.MediaPlayerStatusChangeEvent): the
// player's new status, with the error's details in the metadata when the status is ERROR.
package com.adobe.mediacore;

import com.adobe.mediacore.metadata.Metadata;

public class MediaPlayerStatusChangeEvent {

    private final MediaPlayerStatus status;
    private final Metadata metadata;

    public MediaPlayerStatusChangeEvent(MediaPlayerStatus status, Metadata metadata) {
        this.status = status;
        this.metadata = metadata != null ? metadata : new Metadata();
    }

    public MediaPlayerStatus getStatus() {
        return status;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    @Override
    public String toString() {
        return "MediaPlayerStatusChangeEvent[" + status + ", " + metadata + "]";
    }
}
