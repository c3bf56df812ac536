// Stand-in for the Virtuoso download SDK's DASH manifest parser: reads an MPD with its periods,
// adaptation sets and representations, keeping every other element for the playback manifest.
package com.briridor.dash.mpd;

import android.util.Xml;

import com.briridor.exoplayer.com.google.android.exoplayer.util.ParserUtil;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaPresentationDescriptionParser {

    private static final Pattern DURATION =
            Pattern.compile("^P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?$");

    public VirtuosoMediaPresentationDescription parse(String url, InputStream in) throws ParserException {
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xpp.setInput(in, null);
            while (xpp.next() != XmlPullParser.START_TAG) {
                // skip to the root
            }
            if (!"MPD".equals(xpp.getName())) {
                throw new ParserException("not an MPD: " + xpp.getName(), null);
            }
            String base = url.substring(0, url.lastIndexOf('/') + 1);
            return parseMpd(xpp, base);
        } catch (ParserException e) {
            throw e;
        } catch (Exception e) {
            throw new ParserException("bad MPD", e);
        }
    }

    /** ISO 8601 duration to milliseconds; -1 when absent. */
    static long durationMs(String value) {
        if (value == null) {
            return -1;
        }
        Matcher m = DURATION.matcher(value.trim());
        if (!m.matches()) {
            return -1;
        }
        double seconds = 0;
        if (m.group(1) != null) seconds += Long.parseLong(m.group(1)) * 86400;
        if (m.group(2) != null) seconds += Long.parseLong(m.group(2)) * 3600;
        if (m.group(3) != null) seconds += Long.parseLong(m.group(3)) * 60;
        if (m.group(4) != null) seconds += Double.parseDouble(m.group(4));
        return (long) (seconds * 1000);
    }

    private VirtuosoMediaPresentationDescription parseMpd(XmlPullParser xpp, String baseUrl) throws Exception {
        String attributes = Element.parseAttributes(xpp);
        long duration = durationMs(xpp.getAttributeValue(null, "mediaPresentationDuration"));
        List<ElementTree> children = new ArrayList<>();
        List<VirtuosoPeriod> periods = new ArrayList<>();
        String text = null;
        String base = baseUrl;
        boolean baseFound = false;
        do {
            xpp.next();
            if (ParserUtil.isStartTag(xpp, "BaseURL")) {
                if (!baseFound) {
                    base = ElementTree.parseBaseUrl(xpp, base, children);
                    baseFound = true;
                }
            } else if (ParserUtil.isStartTag(xpp, "Period")) {
                periods.add(parsePeriod(xpp, base, duration));
            } else if (ParserUtil.isTextTag(xpp)) {
                text = xpp.getText();
            } else if (ParserUtil.isStartTag(xpp)) {
                children.add(ElementTree.parseElementTree(xpp));
            }
        } while (!ParserUtil.isEndTag(xpp, "MPD"));
        return new VirtuosoMediaPresentationDescription(attributes, text, children, duration, periods);
    }

    private VirtuosoPeriod parsePeriod(XmlPullParser xpp, String baseUrl, long mpdDuration) throws Exception {
        String attributes = Element.parseAttributes(xpp);
        long duration = durationMs(xpp.getAttributeValue(null, "duration"));
        if (duration < 0) {
            duration = mpdDuration;
        }
        List<ElementTree> children = new ArrayList<>();
        List<VirtuosoAdaptationSet> sets = new ArrayList<>();
        VirtuosoSegment segment = null;
        String text = null;
        String base = baseUrl;
        boolean baseFound = false;
        do {
            xpp.next();
            if (ParserUtil.isStartTag(xpp, "BaseURL")) {
                if (!baseFound) {
                    base = ElementTree.parseBaseUrl(xpp, base, children);
                    baseFound = true;
                }
            } else if (ParserUtil.isStartTag(xpp, "AdaptationSet")) {
                sets.add(VirtuosoAdaptationSet.parse(xpp, base, segment));
            } else if (ParserUtil.isTextTag(xpp)) {
                text = xpp.getText();
            } else if (ParserUtil.isStartTag(xpp)) {
                children.add(ElementTree.parseElementTree(xpp));
            }
        } while (!ParserUtil.isEndTag(xpp, "Period"));
        return new VirtuosoPeriod(attributes, text, children, sets, duration);
    }
}
