// Stand-in for Adobe media-core's NotificationEventListener (com.adobe.mediacore.NotificationEventListener): a player event listener.
package com.adobe.mediacore;

public interface NotificationEventListener extends EventListener {
    void onNotification(NotificationEvent event);
}
