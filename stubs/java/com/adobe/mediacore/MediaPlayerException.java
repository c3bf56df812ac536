// Stand-in for Adobe media-core's MediaPlayerException (com.adobe.mediacore.MediaPlayerException): thrown by a player
// call that its state or arguments don't allow.
package com.adobe.mediacore;

public class MediaPlayerException extends RuntimeException {

    private final PSDKErrorCode errorCode;

    public MediaPlayerException(PSDKErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public PSDKErrorCode getErrorCode() {
        return errorCode;
    }
}
