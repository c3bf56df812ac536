// Stand-in for the Virtuoso download SDK's DASH model VirtuosoRepresentation.
package com.briridor.dash.mpd;

import com.briridor.exoplayer.com.google.android.exoplayer.util.ParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.SegmentList;
import unnamed.SegmentTemplate;
import unnamed.SingleSegmentBase;

public class VirtuosoRepresentation extends ElementTree {
    public static final String MPD_TAG = "Representation";

    public final String mimeType;
    public final int bandwidth;
    public final String identifier;
    public final String language;
    public final VirtuosoSegment vsegment;

    VirtuosoRepresentation(String attributes, String text, List<ElementTree> children, String mimeType, int bandwidth,
            String identifier, String language, VirtuosoSegment segment) {
        super(MPD_TAG, attributes, text, children);
        this.mimeType = mimeType;
        this.bandwidth = bandwidth;
        this.identifier = identifier;
        this.language = language;
        this.vsegment = segment;
    }

    @Override
    protected String extraXmlString(int indent) {
        return vsegment == null ? null : vsegment.toXmlString(indent);
    }

    public static VirtuosoRepresentation parse(XmlPullParser xpp, String baseUrl, String mimeType, String language,
            VirtuosoSegment parent) throws XmlPullParserException, IOException {
        String attributes = parseAttributes(xpp);
        String id = xpp.getAttributeValue(null, "id");
        int bandwidth = ParserUtil.parseInt(xpp, "bandwidth", 0);
        String mime = ParserUtil.parseString(xpp, "mimeType");
        if (mime == null) {
            mime = mimeType;
        }
        List<ElementTree> children = new ArrayList<>();
        VirtuosoSegment segment = parent;
        String text = null;
        boolean baseFound = false;
        String base = baseUrl;
        do {
            xpp.next();
            if (ParserUtil.isStartTag(xpp, "BaseURL")) {
                if (!baseFound) {
                    base = parseBaseUrl(xpp, base, children);
                    baseFound = true;
                }
            } else if (ParserUtil.isStartTag(xpp, "SegmentBase")) {
                segment = SingleSegmentBase.parseSingleSegmentBase(xpp, base,
                        segment instanceof SingleSegmentBase ? (SingleSegmentBase) segment : null);
            } else if (ParserUtil.isStartTag(xpp, "SegmentList")) {
                segment = SegmentList.parseSegmentList(xpp, base, segment instanceof SegmentList ? (SegmentList) segment : null);
            } else if (ParserUtil.isStartTag(xpp, "SegmentTemplate")) {
                segment = SegmentTemplate.parseSegmentTemplate(xpp, base,
                        segment instanceof SegmentTemplate ? (SegmentTemplate) segment : null);
            } else if (ParserUtil.isTextTag(xpp)) {
                text = xpp.getText();
            } else if (ParserUtil.isStartTag(xpp)) {
                children.add(ElementTree.parseElementTree(xpp));
            }
        } while (!ParserUtil.isEndTag(xpp, MPD_TAG));
        if (segment == null) {
            segment = new SingleSegmentBase(null, null, null, 1, 0, null, base, 0, -1);
        } else if (baseFound && segment instanceof SingleSegmentBase) {
            ((SingleSegmentBase) segment).url = base;
        }
        if (segment != null) {
            segment.withRepresentationId(id).withBandwidth(bandwidth);
        }
        return new VirtuosoRepresentation(attributes, text, children, mime, bandwidth, id, language, segment);
    }
}
