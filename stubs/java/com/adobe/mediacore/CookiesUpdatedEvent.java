// Stand-in for Adobe media-core's CookiesUpdatedEvent (com.adobe.mediacore.CookiesUpdatedEvent): the event of a cookie update.
package com.adobe.mediacore;

public class CookiesUpdatedEvent {
}
