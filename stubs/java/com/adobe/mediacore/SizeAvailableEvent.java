// Stand-in for Adobe media-core's SizeAvailableEvent (com.adobe.mediacore.SizeAvailableEvent): the video's size, from
// the playing profile.
package com.adobe.mediacore;

public class SizeAvailableEvent {

    private final int width;
    private final int height;

    public SizeAvailableEvent(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
