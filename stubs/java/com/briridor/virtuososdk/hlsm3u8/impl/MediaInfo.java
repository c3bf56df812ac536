// Stand-in for the Virtuoso download SDK's HLS model MediaInfo: one #EXT-X-MEDIA rendition.
package com.briridor.virtuososdk.hlsm3u8.impl;

import java.util.Map;

public class MediaInfo {
    /** Stands in the line for the rendition's URI, which the local proxy replaces with its own. */
    public static final String URI_TAG = "URI_TAG";

    private final Map<String, String> attrs;
    private final String lineWithUriTag;

    MediaInfo(String line, Map<String, String> attrs) {
        this.attrs = attrs;
        String uri = attrs.get("URI");
        this.lineWithUriTag = uri == null ? line : line.replace("\"" + uri + "\"", "\"" + URI_TAG + "\"");
    }

    public String getType() {
        return attrs.get("TYPE");
    }

    public String getGroupID() {
        return attrs.get("GROUP-ID");
    }

    public String getName() {
        return attrs.get("NAME");
    }

    public String getAutoselect() {
        return attrs.get("AUTOSELECT");
    }

    public String getDefault() {
        return attrs.get("DEFAULT");
    }

    public String getLanguage() {
        return attrs.get("LANGUAGE");
    }

    public String getLineWithUriTag() {
        return lineWithUriTag;
    }
}
