// Stand-in for Adobe media-core's MediaPlayerStatus (com.adobe.mediacore.MediaPlayerStatus): the player's states.
package com.adobe.mediacore;

public enum MediaPlayerStatus {
    IDLE,
    INITIALIZING,
    INITIALIZED,
    PREPARING,
    PREPARED,
    PLAYING,
    PAUSED,
    COMPLETE,
    SUSPENDED,
    ERROR,
    RELEASED
}
