// Part of the stand-in for the Virtuoso download SDK's smooth streaming manifest model: an XML
// element's attributes, kept in order so the manifest can be written back.
package com.briridor.virtuososdk.hssmanifest.impl;

import org.xmlpull.v1.XmlPullParser;

import java.util.LinkedHashMap;
import java.util.Map;

abstract class Node implements Cloneable {
    Map<String, String> attrs = new LinkedHashMap<>();

    void readAttributes(XmlPullParser xpp) {
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            attrs.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
        }
    }

    long longAttr(String name, long fallback) {
        String v = attrs.get(name);
        try {
            return v == null ? fallback : Long.parseLong(v);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    void open(StringBuilder sb, String tag) {
        sb.append('<').append(tag);
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            sb.append(' ').append(e.getKey()).append("=\"").append(e.getValue().replace("&", "&amp;").replace("\"", "&quot;")).append('"');
        }
    }

    @Override
    protected Node clone() throws CloneNotSupportedException {
        Node n = (Node) super.clone();
        n.attrs = new LinkedHashMap<>(attrs);
        return n;
    }
}
