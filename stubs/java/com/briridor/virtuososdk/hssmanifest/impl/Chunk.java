// Stand-in for the Virtuoso download SDK's smooth streaming model Chunk: one fragment of a stream.
package com.briridor.virtuososdk.hssmanifest.impl;

public class Chunk extends Node {
    long start;
    String urlTemplate;
    String baseUrl;
    int manifestType;

    /** Fragment URL for the quality level of this bitrate. */
    public String url(long bitrate) {
        String path = urlTemplate.replace("{bitrate}", Long.toString(bitrate)).replace("{Bitrate}", Long.toString(bitrate))
                .replace("{start time}", Long.toString(start)).replace("{start_time}", Long.toString(start));
        return baseUrl + "/" + path;
    }

    public long duration() {
        return longAttr("d", 0);
    }

    /** 2 video, 3 audio, 4 text. */
    public int getManifestType() {
        return manifestType;
    }

    void write(StringBuilder sb) {
        open(sb, "c");
        sb.append("/>\n");
    }

    @Override
    public Chunk clone() throws CloneNotSupportedException {
        return (Chunk) super.clone();
    }
}
