// Stand-in for the Virtuoso download SDK's HLS model PlaylistInfo: one #EXT-X-STREAM-INF variant.
package com.briridor.virtuososdk.hlsm3u8.impl;

import java.util.Map;

public class PlaylistInfo {
    private final Map<String, String> attrs;
    private final String line;

    PlaylistInfo(String line, Map<String, String> attrs) {
        this.line = line;
        this.attrs = attrs;
    }

    public int getBandWitdh() {
        return Attributes.toInt(attrs.get("BANDWIDTH"), 0);
    }

    public int getProgramId() {
        return Attributes.toInt(attrs.get("PROGRAM-ID"), 0);
    }

    public String getCodecs() {
        return attrs.get("CODECS");
    }

    /** The tag line itself. */
    public String getLine() {
        return line;
    }

    public String getAudio() {
        return attrs.get("AUDIO");
    }

    public String getSubtitles() {
        return attrs.get("SUBTITLES");
    }

    public String getResolution() {
        return attrs.get("RESOLUTION");
    }
}
