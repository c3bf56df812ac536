// Stand-in for Adobe media-core's CookiesUpdatedEventListener (com.adobe.mediacore.CookiesUpdatedEventListener): a player event listener.
package com.adobe.mediacore;

public interface CookiesUpdatedEventListener extends EventListener {
    void onCookiesUpdated(CookiesUpdatedEvent event);
}
