/*
 * Shared base for the multi-segment DASH segment types. It holds the start number, per-segment
 * duration, optional expanded timeline and base URL that the list and template subclasses read
 * when numbering segments and building URLs. Their parsers call parseSegmentTimeline with the
 * parser on a SegmentTimeline start tag. It returns one TimelineSegment per repetition and records
 * the element, with its S children, in the caller's extras list.
 */
package unnamed;

import com.briridor.dash.mpd.ElementTree;
import com.briridor.dash.mpd.VirtuosoInitialization;
import com.briridor.dash.mpd.VirtuosoSegment;
import com.briridor.exoplayer.com.google.android.exoplayer.util.ParserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class MultiSegmentBase extends VirtuosoSegment {

    /**
     * First sequence number; subclasses subtract it from a sequence number to get a list or
     * timeline index.
     */
    final int startNumber;
    final long duration;
    /**
     * Null unless a SegmentTimeline child was parsed here or inherited from the parent element.
     */
    final List<TimelineSegment> timeline;
    public String baseUrl;

    protected MultiSegmentBase(String elementName, String attributes, String innerText, List<ElementTree> extraElements, long timescale, long presentationTimeOffset, VirtuosoInitialization init, int startNumber, long duration, List<TimelineSegment> timeline, String baseUrl) {
        super(elementName, attributes, innerText, extraElements, timescale, presentationTimeOffset, init);
        this.startNumber = startNumber;
        this.duration = duration;
        this.timeline = timeline;
        this.baseUrl = baseUrl;
    }

    @Override
    public String baseUrl() {
        return baseUrl;
    }

    static List<TimelineSegment> parseSegmentTimeline(XmlPullParser xpp, List<ElementTree> extraElements) throws XmlPullParserException, IOException {
        String elementName = xpp.getName();
        String attributes = parseAttributes(xpp);
        List<ElementTree> subExtras = new ArrayList<>();
        List<TimelineSegment> segments = new ArrayList<TimelineSegment>();
        // Running start time: an S with a t attribute resets it, and otherwise each segment starts
        // where the previous one ended. For example, S t=0 d=10 r=2 followed by S d=5 gives start
        // times 0, 10, 20 and 30.
        long time = 0;
        do {
            xpp.next();
            if (ParserUtil.isStartTag(xpp, "S")) {
                time = ParserUtil.parseLong(xpp, "t", time);
                long duration = ParserUtil.parseLong(xpp, "d");
                int repeatCount = ParserUtil.parseInt(xpp, "r", 0);
                subExtras.add(new ElementTree("S", parseAttributes(xpp), null));
                // We are generating URLs for segments parsed, so repeated segments must be expanded.
                int repeatSegmentCount = repeatCount + 1;
                // With r=-1 the count is 0, so that S adds no segment.
                for (int i = 0; i < repeatSegmentCount; i++) {
                    segments.add(new TimelineSegment(time, duration));
                    time += duration;
                }
            }
        } while (!ParserUtil.isEndTag(xpp, "SegmentTimeline"));
        extraElements.add(new ElementTree(elementName, attributes, subExtras));
        return segments;
    }
}
