// Stand-in for Adobe media-core's TimelineEvent (com.adobe.mediacore.TimelineEvent): the event of a timeline update.
package com.adobe.mediacore;

public class TimelineEvent {
}
