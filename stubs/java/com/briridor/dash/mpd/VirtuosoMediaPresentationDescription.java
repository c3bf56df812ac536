// Stand-in for the Virtuoso download SDK's DASH model: the parsed MPD.
package com.briridor.dash.mpd;

import java.util.List;

public class VirtuosoMediaPresentationDescription extends ElementTree {
    public static final String MPD_TAG = "MPD";

    /** Milliseconds; -1 when not given. */
    public final long presentationDuration;
    public final List<VirtuosoPeriod> periods;

    VirtuosoMediaPresentationDescription(String attributes, String text, List<ElementTree> children,
            long presentationDuration, List<VirtuosoPeriod> periods) {
        super(MPD_TAG, attributes, text, children);
        this.presentationDuration = presentationDuration;
        this.periods = periods;
    }

    @Override
    protected String extraXmlString(int indent) {
        StringBuilder sb = new StringBuilder();
        for (VirtuosoPeriod p : periods) {
            sb.append(p.toXmlString(indent));
        }
        return sb.toString();
    }
}
