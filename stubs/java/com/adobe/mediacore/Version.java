// Stand-in for Adobe media-core's Version (com.adobe.mediacore.Version): the player's version as reported to analytics.
package com.adobe.mediacore;

public final class Version {

    private Version() {
    }

    public static String getVersion() {
        return "stand-in";
    }
}
