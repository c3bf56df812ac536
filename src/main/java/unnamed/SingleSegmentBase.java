/*
 * Models a DASH SegmentBase, a representation served as one segment whose URL is the base URL
 * given to the parser. It reports exactly one segment with sequence number 0 and keeps the byte
 * range of the segment index as a start offset and a length. parseSingleSegmentBase reads the
 * indexRange attribute and the child elements. It takes timescale, offset, index range and
 * initialization from a parent SegmentBase when they are absent.
 */
package unnamed;

import com.briridor.dash.mpd.ElementTree;
import com.briridor.dash.mpd.VirtuosoInitialization;
import com.briridor.dash.mpd.VirtuosoSegment;
import com.briridor.exoplayer.com.google.android.exoplayer.util.ParserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SingleSegmentBase extends VirtuosoSegment {

    /**
     * Holds the baseUrl passed to the parser; baseUrl() and getSegmentUrl both return it, whatever
     * the index.
     */
    public String url;
    public final long indexStart;
    /**
     * -1 when no end of the index range is known.
     */
    public final long indexLength;

    public SingleSegmentBase(String attributes, String innerText, List<ElementTree> extraElements, long timescale, long presentationTimeOffset, VirtuosoInitialization init, String url, long indexStart, long indexLength) {
        super("SegmentBase", attributes, innerText, extraElements, timescale, presentationTimeOffset, init);
        this.url = url;
        this.indexStart = indexStart;
        this.indexLength = indexLength;
    }


    @Override
    public String baseUrl() {
        return this.url;
    }

    @Override
    public int getLastSequenceNumber(long periodDurationMs) {
        // Start and last sequence numbers are both 0, matching the single segment.
        return 0;
    }

    @Override
    public int getNumSegments(long periodDurationMs) {
        return 1;
    }

    @Override
    public int getStartSequenceNumber() {
        return 0;
    }

    @Override
    public List<String> segmentUrls(long periodDurationMs) {
        return Arrays.asList(url);
    }

    @Override
    public String getSegmentUrl(int segmentIndex) {
        return this.url;
    }

    @Override
    public boolean isSingle() {
        return true;
    }

    public static VirtuosoSegment parseSingleSegmentBase(XmlPullParser xpp, String baseUrl, SingleSegmentBase parent) throws XmlPullParserException, IOException {
        String attributes = parseAttributes(xpp);
        List<ElementTree> extraElements = new ArrayList<>();
        long timescale = ParserUtil.parseLong(xpp, "timescale", parent != null ? parent.timescale : 1);
        long presentationTimeOffset = ParserUtil.parseLong(xpp, "presentationTimeOffset", parent != null ? parent.presentationTimeOffset : 0);
        long indexStart = parent != null ? parent.indexStart : 0;
        long indexLength = parent != null ? parent.indexLength : -1L;
        String indexRangeText = xpp.getAttributeValue(null, "indexRange");
        if (indexRangeText != null) {
            // "100-199" gives indexStart 100 and indexLength 100, since the end is inclusive. A
            // value with no dash, such as "100", sets only the start and keeps the inherited or
            // default length.
            String[] indexRangeTextArray = indexRangeText.split("-");
            indexStart = Long.parseLong(indexRangeTextArray[0].trim());
            if (indexRangeTextArray.length == 2) {
                long indexEnd = Long.parseLong(indexRangeTextArray[1].trim());
                indexLength = indexEnd - indexStart + 1;
            }
        }
        VirtuosoInitialization init = parent != null ? parent.initializationElement : null;
        String innerText = null;
        // Reads children until the SegmentBase end tag: an Initialization child replaces the
        // inherited one, the last text event becomes innerText, and other elements become extras.
        do {
            xpp.next();
            if (ParserUtil.isStartTag(xpp, "Initialization")) {
                init = VirtuosoInitialization.parse(xpp, baseUrl);
            } else if (ParserUtil.isTextTag(xpp)) {
                innerText = xpp.getText();
            } else if (ParserUtil.isStartTag(xpp)) {
                extraElements.add(ElementTree.parseElementTree(xpp));
            }
        } while (!ParserUtil.isEndTag(xpp, "SegmentBase"));
        // The url field is set from baseUrl, not from any child element.
        return new SingleSegmentBase(attributes, innerText, extraElements, timescale, presentationTimeOffset, init, baseUrl, indexStart, indexLength);
    }
}
