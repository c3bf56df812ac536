// Stand-in for the Virtuoso download SDK's smooth streaming model QualityLevel.
package com.briridor.virtuososdk.hssmanifest.impl;

public class QualityLevel extends Node {
    public long bitrate() {
        return longAttr("Bitrate", 0);
    }

    public long maxWidth() {
        return longAttr("MaxWidth", -1);
    }

    public long maxHeight() {
        return longAttr("MaxHeight", -1);
    }

    public void setIndex(int index) {
        attrs.put("Index", Integer.toString(index));
    }

    void write(StringBuilder sb) {
        open(sb, "QualityLevel");
        sb.append("/>\n");
    }

    @Override
    public QualityLevel clone() throws CloneNotSupportedException {
        return (QualityLevel) super.clone();
    }
}
