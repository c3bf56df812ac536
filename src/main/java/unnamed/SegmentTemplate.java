/*
 * Models a DASH SegmentTemplate, where segment and initialization URLs are produced from compiled
 * UrlTemplate patterns. The segment count comes from the timeline when one exists, and otherwise
 * from dividing the period duration by the per-segment duration. segmentUrls fills the media
 * template for each sequence number from startNumber to the last and resolves each result against
 * baseUrl. parseSegmentTemplate builds it from the parser and takes attributes, templates,
 * initialization and timeline from a parent SegmentTemplate when they are absent.
 */
package unnamed;

import com.briridor.dash.mpd.ElementTree;
import com.briridor.dash.mpd.VirtuosoInitialization;
import com.briridor.dash.mpd.VirtuosoSegment;
import com.briridor.exoplayer.com.google.android.exoplayer.util.ParserUtil;
import com.briridor.exoplayer.com.google.android.exoplayer.util.UriUtil;
import com.briridor.exoplayer.com.google.android.exoplayer.util.UrlTemplate;
import com.briridor.exoplayer.com.google.android.exoplayer.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SegmentTemplate extends MultiSegmentBase {

    /**
     * Null when neither this element nor its parent had an initialization attribute;
     * initializationUrl then falls back to the superclass result.
     */
    final UrlTemplate initializationTemplate;
    final UrlTemplate mediaTemplate;

    private SegmentTemplate(String attributes, String innerText, List<ElementTree> extraElements, long timescale, long presentationTimeOffset,
                            VirtuosoInitialization init, int startNumber, long duration, List<TimelineSegment> timeline, UrlTemplate initializationTemplate,
                            UrlTemplate mediaTemplate, String baseUrl) {
        super("SegmentTemplate", attributes, innerText, extraElements, timescale, presentationTimeOffset, init, startNumber, duration, timeline, baseUrl);
        this.initializationTemplate = initializationTemplate;
        this.mediaTemplate = mediaTemplate;
    }

    @Override
    public int getNumSegments(long periodDurationMs) {
        if (timeline != null) {
            return timeline.size();
        } else {
            // Without a timeline, divides periodDurationMs by duration * 1000000 / timescale and
            // rounds up. For example, duration 90000 with timescale 90000 gives a divisor of
            // 1000000, so a value of 2500000 yields 3 segments.
            return (int) Util.ceilDivide(periodDurationMs, duration * 1000000L / timescale);
        }
    }

    @Override
    public String getSegmentUrl(int segmentIndex) {
        // The time passed to the template is the timeline entry's start time, or else the offset
        // from startNumber times duration. For example, startNumber 1, duration 4 and sequence
        // number 3 give 8.
        long timeUs = timeline != null ?
                timeline.get(segmentIndex - startNumber).startTime : ((long) (segmentIndex - startNumber)) * duration;
        return mediaTemplate.buildUri(representationId, segmentIndex, bandwidth, timeUs);
    }

    @Override
    public boolean isTemplate() {
        return true;
    }

    @Override
    public int getLastSequenceNumber(long periodDurationMs) {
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
            String segmentUrl = getSegmentUrl(i);
            urls.add(UriUtil.resolve(baseUrl, segmentUrl));
        }
        return urls;
    }

    @Override
    public String initializationUrl() {
        if (initializationTemplate != null) {
            // The initialization template is filled with number 0 and time 0.
            String urlString = initializationTemplate.buildUri(representationId, 0, bandwidth, 0);
            return UriUtil.resolve(baseUrl, urlString);
        }
        return super.initializationUrl();
    }

    static UrlTemplate parseUrlTemplate(XmlPullParser xpp, String attributeName, UrlTemplate defaultValue) {
        String valueString = xpp.getAttributeValue(null, attributeName);
        // An absent attribute keeps the parent's template, or null when there is no parent.
        return valueString != null ? UrlTemplate.compile(valueString) : defaultValue;
    }


    /**
     * Expects the parser on the SegmentTemplate start tag and stops on the matching end tag. The
     * media and initialization templates come from attributes, not from child elements.
     */
    public static VirtuosoSegment parseSegmentTemplate(XmlPullParser xpp, String baseUrl, SegmentTemplate parent) throws XmlPullParserException, IOException {
        String attributes = parseAttributes(xpp);
        List<ElementTree> extras = new ArrayList<>();
        long timescale = ParserUtil.parseLong(xpp, "timescale", parent != null ? parent.timescale : 1);
        long presentationTimeOffset = ParserUtil.parseLong(xpp, "presentationTimeOffset", parent != null ? parent.presentationTimeOffset : 0);
        long duration = ParserUtil.parseLong(xpp, "duration", parent != null ? parent.duration : -1L);
        int startNumber = ParserUtil.parseInt(xpp, "startNumber", parent != null ? parent.startNumber : 1);
        List<TimelineSegment> timeline = null;
        String innerText = null;
        UrlTemplate mediaTemplate = parseUrlTemplate(xpp, "media", parent != null ? parent.mediaTemplate : null);
        UrlTemplate initializationTemplate = parseUrlTemplate(xpp, "initialization", parent != null ? parent.initializationTemplate : null);
        VirtuosoInitialization init = parent != null ? parent.initializationElement : null;
        do {
            xpp.next();
            if (ParserUtil.isStartTag(xpp, "Initialization")) {
                init = VirtuosoInitialization.parse(xpp, baseUrl);
            } else if (ParserUtil.isStartTag(xpp, "SegmentTimeline")) {
                timeline = parseSegmentTimeline(xpp, extras);
            } else if (ParserUtil.isTextTag(xpp)) {
                innerText = xpp.getText();
            } else if (ParserUtil.isStartTag(xpp)) {
                // Unrecognized children are kept as ElementTree extras.
                extras.add(ElementTree.parseElementTree(xpp));
            }
        } while (!ParserUtil.isEndTag(xpp, "SegmentTemplate"));
        if (parent != null) {
            init = init != null ? init : parent.initializationElement;
            // Only init and timeline fall back here; the attribute-derived values were already
            // defaulted to the parent's above.
            timeline = timeline != null ? timeline : parent.timeline;
        }
        return new SegmentTemplate(attributes, innerText, extras, timescale, presentationTimeOffset, init, startNumber, duration, timeline, initializationTemplate, mediaTemplate, baseUrl);
    }
}
