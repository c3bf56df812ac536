// Stand-in for Adobe media-core's PSDKErrorCode (com.adobe.mediacore.PSDKErrorCode): the player's error codes, each
// with its number.
package com.adobe.mediacore;

public enum PSDKErrorCode {
    ILLEGAL_STATE(1),
    INVALID_ARGUMENT(2),
    DOWNLOAD_ERROR(3),
    UNSUPPORTED_FEATURE(4);

    private final int error;

    PSDKErrorCode(int error) {
        this.error = error;
    }

    public int getError() {
        return error;
    }

    /** The code with this number, or null when there is none. */
    public static PSDKErrorCode valueOf(int error) {
        for (PSDKErrorCode code : values()) {
            if (code.error == error) {
                return code;
            }
        }
        return null;
    }
}
