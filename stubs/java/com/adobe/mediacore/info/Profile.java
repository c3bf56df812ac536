// Stand-in for Adobe media-core's Profile (com.adobe.mediacore.info.Profile): one variant of a stream.
package com.adobe.mediacore.info;

public class Profile {

    private final int bitRate;
    private final int width;
    private final int height;

    public Profile(int bitRate, int width, int height) {
        this.bitRate = bitRate;
        this.width = width;
        this.height = height;
    }

    /** Bits per second. */
    public int getBitRate() {
        return bitRate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
