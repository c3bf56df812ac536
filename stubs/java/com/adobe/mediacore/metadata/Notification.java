// Stand-in for Adobe media-core's Notification (com.adobe.mediacore.metadata.Notification): what went wrong in a player
// operation, possibly caused by an inner notification.
package com.adobe.mediacore.metadata;

public class Notification {

    private final Type type;
    private final int code;
    private final Metadata metadata;
    private final Notification innerNotification;

    public Notification(Type type, int code, Metadata metadata, Notification innerNotification) {
        this.type = type;
        this.code = code;
        this.metadata = metadata;
        this.innerNotification = innerNotification;
    }

    public Type getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public Notification getInnerNotification() {
        return innerNotification;
    }

    public enum Type {
        ERROR,
        WARNING,
        INFO
    }
}
