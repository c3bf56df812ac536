// Stand-in for Adobe media-core's TimedMetadataEvent (com.adobe.mediacore.TimedMetadataEvent): the event of timed metadata in the stream.
package com.adobe.mediacore;

public class TimedMetadataEvent {
}
