// Stand-in for the Virtuoso download SDK's DASH model VirtuosoSegment: the base of SegmentBase,
// SegmentList and SegmentTemplate. The fields are the ones the segment classes of this
// repository read: timescale, presentation time offset, representation id, bandwidth and the
// Initialization element.
package com.briridor.dash.mpd;

import java.util.List;

public abstract class VirtuosoSegment extends ElementTree {

    public long timescale;
    public long presentationTimeOffset;
    public String representationId;
    public int bandwidth;
    public VirtuosoInitialization initializationElement;

    protected VirtuosoSegment(String name, String attributes, String text, List<ElementTree> extras, long timescale,
            long presentationTimeOffset, VirtuosoInitialization initialization) {
        super(name, attributes, text, extras);
        this.timescale = timescale;
        this.presentationTimeOffset = presentationTimeOffset;
        this.initializationElement = initialization;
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
        return initializationElement == null ? null : initializationElement.url();
    }

    public VirtuosoInitialization initialization() {
        return initializationElement;
    }

    /** A copy of this segment description bound to a representation. */
    public VirtuosoSegment withRepresentationId(String id) {
        representationId = id;
        return this;
    }

    public VirtuosoSegment withBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
        return this;
    }

    /** Extra XML written inside the element: the initialization. */
    public String segmentXmlString(int indent) {
        return initializationElement == null ? null : initializationElement.toXmlString(indent);
    }

    @Override
    protected String extraXmlString(int indent) {
        return segmentXmlString(indent);
    }
}
