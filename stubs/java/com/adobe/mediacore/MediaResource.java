// Stand-in for Adobe media-core's MediaResource (com.adobe.mediacore.MediaResource): what a player loads.
package com.adobe.mediacore;

import com.adobe.mediacore.metadata.Metadata;

public class MediaResource {

    private final String url;
    private final Type type;
    /** The metadata is not read by this player. */
    public MediaResource(String url, Type type, Metadata metadata) {
        this.url = url;
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public Type getType() {
        return type;
    }

    /** Each type's value is the file extension of its manifests. */
    public enum Type {
        HLS("m3u8"),
        UNKNOWN("");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
