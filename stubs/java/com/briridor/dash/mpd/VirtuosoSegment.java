// Stand-in for the Virtuoso download SDK's DASH model VirtuosoSegment: the base of SegmentBase,
// SegmentList and SegmentTemplate. The short field names are the ones the segment classes of
// this repository use: a timescale, b presentation time offset, c representation id, d bandwidth,
// e initialization.
package com.briridor.dash.mpd;

import java.util.List;

public abstract class VirtuosoSegment extends ElementTree {

    public long a;
    public long b;
    public String c;
    public int d;
    public VirtuosoInitialization e;

    protected VirtuosoSegment(String name, String attributes, String text, List<ElementTree> extras, long timescale,
            long presentationTimeOffset, VirtuosoInitialization initialization) {
        super(name, attributes, text, extras);
        this.a = timescale;
        this.b = presentationTimeOffset;
        this.e = initialization;
    }

    public abstract String baseUrl();

    public abstract int getLastSequenceNumber(long periodDurationMs);

    public abstract int getNumSegments(long periodDurationMs);

    public abstract int getStartSequenceNumber();

    public abstract List<String> segmentUrls(long periodDurationMs);

    public abstract String getSegmentUrl(int segmentIndex);

    /** The SegmentURL element of a list; null for other kinds. */
    public SegmentUrl getSegmentUrlElement(int index) {
        return null;
    }

    public boolean isSingle() {
        return false;
    }

    public boolean isList() {
        return false;
    }

    public boolean isTemplate() {
        return false;
    }

    public String initializationUrl() {
        return e == null ? null : e.url();
    }

    public VirtuosoInitialization initialization() {
        return e;
    }

    /** A copy of this segment description bound to a representation. */
    public VirtuosoSegment withRepresentationId(String id) {
        c = id;
        return this;
    }

    public VirtuosoSegment withBandwidth(int bandwidth) {
        d = bandwidth;
        return this;
    }

    /** Extra XML written inside the element: the initialization. */
    public String a(int indent) {
        return e == null ? null : e.toXmlString(indent);
    }

    @Override
    protected String extraXmlString(int indent) {
        return a(indent);
    }
}
