// Stand-in for Adobe media-core's MediaPlayerItemEvent (com.adobe.mediacore.MediaPlayerItemEvent): the event of a change of the item.
package com.adobe.mediacore;

public class MediaPlayerItemEvent {
}
