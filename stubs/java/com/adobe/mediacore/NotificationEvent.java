// Stand-in for Adobe media-core's NotificationEvent (com.adobe.mediacore.NotificationEvent): a failed operation's
// notification.
package com.adobe.mediacore;

import com.adobe.mediacore.metadata.Notification;

public class NotificationEvent {

    private final Notification notification;

    public NotificationEvent(Notification notification) {
        this.notification = notification;
    }

    public Notification getNotification() {
        return notification;
    }
}
