// Stand-in for Adobe media-core's MediaPlayerEvent (com.adobe.mediacore.MediaPlayerEvent): the events a listener can
// be added for. This player inserts no ads, so it never fires the AD_ ones.
package com.adobe.mediacore;

public enum MediaPlayerEvent {
    STATUS_CHANGED,
    SIZE_AVAILABLE,
    SEEK_BEGIN,
    SEEK_END,
    BUFFERING_BEGIN,
    BUFFERING_END,
    OPERATION_FAILED,
    RATE_SELECTED,
    RATE_PLAYING,
    LOAD_INFORMATION_AVAILABLE,
    TIME_CHANGED,
    PLAY_START,
    DRM_METADATA,
    AD_START,
    AD_PROGRESS,
    AD_COMPLETE,
    AD_CLICK,
    AD_BREAK_SKIPPED,
    AD_BREAK_COMPLETE
}
