// Stand-in for the repackaged ExoPlayer 1.x type of the same name that the Virtuoso download SDK ships: XML pull parser helpers.
package com.briridor.exoplayer.com.google.android.exoplayer.util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ParserUtil {
    private ParserUtil() {
    }

    public static boolean isStartTag(XmlPullParser xpp) throws XmlPullParserException {
        return xpp.getEventType() == XmlPullParser.START_TAG;
    }

    public static boolean isStartTag(XmlPullParser xpp, String name) throws XmlPullParserException {
        return isStartTag(xpp) && name.equals(xpp.getName());
    }

    public static boolean isEndTag(XmlPullParser xpp, String name) throws XmlPullParserException {
        return xpp.getEventType() == XmlPullParser.END_TAG && name.equals(xpp.getName());
    }

    public static boolean isTextTag(XmlPullParser xpp) throws XmlPullParserException {
        return xpp.getEventType() == XmlPullParser.TEXT;
    }

    public static int parseInt(XmlPullParser xpp, String name, int defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public static long parseLong(XmlPullParser xpp, String name, long defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }

    public static long parseLong(XmlPullParser xpp, String name) {
        return parseLong(xpp, name, -1L);
    }

    public static String parseString(XmlPullParser xpp, String name) {
        return xpp.getAttributeValue(null, name);
    }
}
