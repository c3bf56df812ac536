// Stand-in for Adobe media-core's MediaPlayerItemLoaderErrorEvent (com.adobe.mediacore.MediaPlayerItemLoaderErrorEvent):
// an item that failed to load, with its error code.
package com.adobe.mediacore;

public class MediaPlayerItemLoaderErrorEvent {

    private final PSDKErrorCode error;

    public MediaPlayerItemLoaderErrorEvent(PSDKErrorCode error) {
        this.error = error;
    }

    public PSDKErrorCode getError() {
        return error;
    }
}
