// Stand-in for Adobe media-core's ProfileEvent (com.adobe.mediacore.ProfileEvent): the event of a change of profile.
package com.adobe.mediacore;

public class ProfileEvent {
}
