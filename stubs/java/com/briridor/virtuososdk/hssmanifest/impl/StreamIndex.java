// Stand-in for the Virtuoso download SDK's smooth streaming model StreamIndex: one stream with its
// quality levels and fragments.
package com.briridor.virtuososdk.hssmanifest.impl;

import java.util.ArrayList;
import java.util.List;

public class StreamIndex extends Node {
    private List<QualityLevel> qualityLevels = new ArrayList<>();
    private List<Chunk> chunks = new ArrayList<>();

    /** "video", "audio" or "text". */
    public String type() {
        String t = attrs.get("Type");
        return t == null ? "" : t;
    }

    public List<QualityLevel> qualityLevels() {
        return qualityLevels;
    }

    public List<Chunk> chunks() {
        return chunks;
    }

    public void addChunk(Chunk chunk) {
        chunks.add(chunk);
    }

    public void addQualityLevel(QualityLevel level) {
        qualityLevels.add(level);
    }

    public void setMaxWidth(long width) {
        attrs.put("MaxWidth", Long.toString(width));
    }

    public void setMaxHeight(long height) {
        attrs.put("MaxHeight", Long.toString(height));
    }

    public void setNumberOfQualityLevels(int count) {
        attrs.put("QualityLevels", Integer.toString(count));
    }

    void write(StringBuilder sb) {
        open(sb, "StreamIndex");
        sb.append(">\n");
        for (QualityLevel q : qualityLevels) {
            q.write(sb);
        }
        for (Chunk c : chunks) {
            c.write(sb);
        }
        sb.append("</StreamIndex>\n");
    }

    /** The stream's attributes, without levels or fragments. */
    @Override
    public StreamIndex clone() throws CloneNotSupportedException {
        StreamIndex s = (StreamIndex) super.clone();
        s.qualityLevels = new ArrayList<>();
        s.chunks = new ArrayList<>();
        return s;
    }
}
