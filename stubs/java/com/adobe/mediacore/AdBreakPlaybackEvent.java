// Stand-in for Adobe media-core's AdBreakPlaybackEvent (com.adobe.mediacore.AdBreakPlaybackEvent): the event of an ad break.
package com.adobe.mediacore;

public class AdBreakPlaybackEvent {
}
