// Stand-in for the Virtuoso download SDK's DASH model VirtuosoPeriod.
package com.briridor.dash.mpd;

import java.util.List;

public class VirtuosoPeriod extends ElementTree {
    public static final String MPD_TAG = "Period";

    public final List<VirtuosoAdaptationSet> adaptationSets;
    /** Milliseconds. */
    public final long duration;

    VirtuosoPeriod(String attributes, String text, List<ElementTree> children, List<VirtuosoAdaptationSet> sets, long duration) {
        super(MPD_TAG, attributes, text, children);
        this.adaptationSets = sets;
        this.duration = duration;
    }

    public long durationUs() {
        return duration * 1000L;
    }

    @Override
    protected String extraXmlString(int indent) {
        StringBuilder sb = new StringBuilder();
        for (VirtuosoAdaptationSet set : adaptationSets) {
            sb.append(set.toXmlString(indent));
        }
        return sb.toString();
    }
}
