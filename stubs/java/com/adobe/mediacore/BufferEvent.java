// Stand-in for Adobe media-core's BufferEvent (com.adobe.mediacore.BufferEvent): the event of buffering.
package com.adobe.mediacore;

public class BufferEvent {
}
