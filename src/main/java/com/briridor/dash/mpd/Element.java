/*
 * Stores one XML element as an immutable name, attribute string and trimmed text. It also turns
 * the current start tag of an XmlPullParser into an attribute string that can be placed directly
 * after a tag name.
 */
package com.briridor.dash.mpd;

import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

public class Element {
    public final String name;
    public final String attributes;
    public final String text;

    public Element(String name, String attributes) {
        this(name, attributes, null);
    }

    public Element(String name, String attributes, String text) {
        this.name = name;
        // Null or empty attributes and text become empty strings, so callers can append these
        // fields without null checks. The text is also trimmed of surrounding whitespace.
        this.attributes = (TextUtils.isEmpty(attributes)) ? "" : attributes;
        this.text = (TextUtils.isEmpty(text)) ? "" : text.trim();
    }

    public static String parseAttributes(XmlPullParser xpp) {
        return parseAttributes(xpp, null);
    }

    /**
     * The parser must sit on a start tag. Each attribute becomes a leading space plus name="value"
     * with the value HTML-encoded, e.g. lang and en give ` lang="en"`. An attribute named exactly
     * as exclude is skipped; a null or empty exclude skips none.
     */
    public static String parseAttributes(XmlPullParser xpp, String exclude) {
        StringBuffer buffer = new StringBuffer();

        int m = xpp.getAttributeCount();
        for (int i = 0; i < m; i++) {
            boolean add = true;

            final String name = xpp.getAttributeName(i);
            if (!TextUtils.isEmpty(exclude) && exclude.equals(name)) {
                add = false;
            }

            if (add) {
                buffer.append(" ");
                buffer.append(name);
                buffer.append("=\"");
                buffer.append(TextUtils.htmlEncode(xpp.getAttributeValue(i)));
                buffer.append("\"");
            }
        }

        return buffer.toString();
    }

}
