/*
 * Models a DASH SegmentList, where segment URLs are listed explicitly as SegmentURL children
 * rather than derived from a template. parseSegmentList builds it from the parser and takes
 * attributes, initialization, timeline and URL list from a parent SegmentList when the element
 * omits them. Sequence numbers run from startNumber to startNumber plus the URL count minus one.
 * getSegmentUrl maps a sequence number back to a list position by subtracting startNumber.
 */
package unnamed;

import android.text.TextUtils;

import com.briridor.dash.mpd.ElementTree;
import com.briridor.dash.mpd.SegmentUrl;
import com.briridor.dash.mpd.VirtuosoInitialization;
import com.briridor.dash.mpd.VirtuosoSegment;
import com.briridor.exoplayer.com.google.android.exoplayer.util.ParserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SegmentList extends MultiSegmentBase {

    /**
     * Null when neither this element nor its parent had any SegmentURL children; the count and
     * serialization methods then treat it as empty.
     */
    public final List<SegmentUrl> urls;

    private SegmentList(String attributes, String innerText, List<ElementTree> extraElements, long timescale, long presentationTimeOffset,
                        VirtuosoInitialization init, int startNumber, long duration, List<TimelineSegment> timeline, List<SegmentUrl> urls, String baseUrl) {
        super("SegmentList", attributes, innerText, extraElements, timescale, presentationTimeOffset, init, startNumber, duration, timeline, baseUrl);
        this.urls = urls;
    }

    @Override
    public SegmentUrl getSegmentUrlElement(int pos) {
        // Returns null for a negative or too large position instead of throwing.
        return (urls != null && urls.size() > pos && pos >= 0) ? urls.get(pos) : null;
    }

    @Override
    public String segmentXmlString(int indent) {
        StringBuffer sb = new StringBuffer();
        // Superclass output comes first, then one serialized SegmentURL per entry in list order.
        String extras = super.segmentXmlString(indent);
        if (!TextUtils.isEmpty(extras)) {
            sb.append(extras);
        }
        if (urls != null) {
            for (SegmentUrl url : urls) {
                sb.append(url.toXmlString(indent));
            }
        }
        return sb.toString();
    }

    @Override
    public int getNumSegments(long periodDurationMs) {
        // The period duration is not used; the count is just the number of listed URLs.
        return urls != null ? urls.size() : 0;
    }

    @Override
    public String getSegmentUrl(int segmentIndex) {
        // Maps a sequence number to a list index: with startNumber 1, sequence number 3 reads
        // urls.get(2).
        return urls.get(segmentIndex - startNumber).url();
    }

    @Override
    public boolean isList() {
        return true;
    }

    @Override
    public int getLastSequenceNumber(long periodDurationMs) {
        // For example, 5 URLs with startNumber 1 give a last sequence number of 5.
        return getNumSegments(periodDurationMs) + startNumber - 1;
    }

    @Override
    public int getStartSequenceNumber() {
        return startNumber;
    }


    @Override
    public List<String> segmentUrls(long periodDurationMs) {
        List<String> urls = new ArrayList<>();
        int lastSequenceNumber = getLastSequenceNumber(periodDurationMs);
        for (int i = getStartSequenceNumber(); i <= lastSequenceNumber; ++i) {
            // Each URL is returned as its SegmentUrl holds it, with no resolution against baseUrl
            // in this method.
            urls.add(getSegmentUrl(i));
        }
        return urls;
    }

    /**
     * Expects the parser on the SegmentList start tag and leaves it on the matching end tag.
     * Without a parent, the defaults are timescale 1, offset 0, duration -1 and start number 1.
     */
    public static VirtuosoSegment parseSegmentList(XmlPullParser xpp, String baseUrl, SegmentList parent) throws XmlPullParserException, IOException {
        String attributes = parseAttributes(xpp);
        long timescale = ParserUtil.parseLong(xpp, "timescale", parent != null ? parent.timescale : 1);
        long presentationTimeOffset = ParserUtil.parseLong(xpp, "presentationTimeOffset", parent != null ? parent.presentationTimeOffset : 0);
        long duration = ParserUtil.parseLong(xpp, "duration", parent != null ? parent.duration : -1L);
        int startNumber = ParserUtil.parseInt(xpp, "startNumber", parent != null ? parent.startNumber : 1);
        List<ElementTree> extras = new ArrayList<>();
        VirtuosoInitialization init = parent != null ? parent.initializationElement : null;
        List<TimelineSegment> timeline = null;
        List<SegmentUrl> segmentUrls = null;
        String innerText = null;
        do {
            xpp.next();
            if (ParserUtil.isStartTag(xpp, "Initialization")) {
                init = VirtuosoInitialization.parse(xpp, baseUrl);
            } else if (ParserUtil.isStartTag(xpp, "SegmentURL")) {
                if (segmentUrls == null) {
                    segmentUrls = new ArrayList<>();
                }
                segmentUrls.add(SegmentUrl.parse(xpp, baseUrl));
            } else if (ParserUtil.isStartTag(xpp, "SegmentTimeline")) {
                timeline = parseSegmentTimeline(xpp, extras);
            } else if (ParserUtil.isTextTag(xpp)) {
                // Only the last text event inside the element is kept.
                innerText = xpp.getText();
            } else if (ParserUtil.isStartTag(xpp)) {
                // Unrecognized child elements are kept as ElementTree extras.
                extras.add(ElementTree.parseElementTree(xpp));
            }
        } while (!ParserUtil.isEndTag(xpp, "SegmentList"));
        if (parent != null) {
            init =  init != null ? init : parent.initializationElement;
            timeline =  timeline != null ? timeline : parent.timeline;
            // A child list replaces the parent's list as a whole rather than extending it.
            segmentUrls =  segmentUrls != null ? segmentUrls : parent.urls;
        }
        return new SegmentList(attributes, innerText, extras, timescale, presentationTimeOffset, init, startNumber, duration, timeline, segmentUrls, baseUrl);
    }
}
