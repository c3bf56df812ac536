// Stand-in for Adobe media-core's AdClickEvent (com.adobe.mediacore.AdClickEvent): the event of a click on an ad.
package com.adobe.mediacore;

public class AdClickEvent {
}
