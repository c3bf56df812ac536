// Stand-in for the Virtuoso download SDK's smooth streaming manifest: parses a
// SmoothStreamingMedia document and writes one back.
package com.briridor.virtuososdk.hssmanifest.impl;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Manifest extends Node {
    private List<StreamIndex> streamIndices = new ArrayList<>();
    private List<Protection> protections = new ArrayList<>();

    public static Manifest parse(InputStream in, String baseUrl) throws ParserException {
        Manifest m = new Manifest();
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(in, null);
            StreamIndex stream = null;
            Protection protection = null;
            long next = 0;
            for (int ev = xpp.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xpp.next()) {
                if (ev == XmlPullParser.START_TAG) {
                    switch (xpp.getName()) {
                        case "SmoothStreamingMedia":
                            m.readAttributes(xpp);
                            break;
                        case "StreamIndex":
                            stream = new StreamIndex();
                            stream.readAttributes(xpp);
                            m.addStreamIndex(stream);
                            next = 0;
                            break;
                        case "QualityLevel":
                            QualityLevel q = new QualityLevel();
                            q.readAttributes(xpp);
                            stream.addQualityLevel(q);
                            break;
                        case "c":
                            Chunk c = new Chunk();
                            c.readAttributes(xpp);
                            c.start = c.longAttr("t", next);
                            next = c.start + c.duration();
                            c.urlTemplate = stream.attrs.get("Url");
                            c.baseUrl = baseUrl;
                            String type = stream.type();
                            c.manifestType = type.equals("audio") ? 3 : type.equals("text") ? 4 : 2;
                            stream.addChunk(c);
                            break;
                        case "ProtectionHeader":
                            protection = new Protection();
                            protection.readAttributes(xpp);
                            protection.header = xpp.nextText();
                            m.addProtection(protection);
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            throw new ParserException("bad smooth streaming manifest", e);
        }
        return m;
    }

    public List<StreamIndex> streamIndices() {
        return streamIndices;
    }

    public long duration() {
        return longAttr("Duration", 0);
    }

    /** Units per second of the durations; 10,000,000 unless given. */
    public long timescale() {
        return longAttr("TimeScale", 10000000L);
    }

    public List<Protection> protection() {
        return protections;
    }

    public void addStreamIndex(StreamIndex index) {
        streamIndices.add(index);
    }

    public void addProtection(Protection p) {
        protections.add(p);
    }

    /** The manifest's attributes, without streams or protection. */
    @Override
    public Manifest clone() throws CloneNotSupportedException {
        Manifest m = (Manifest) super.clone();
        m.streamIndices = new ArrayList<>();
        m.protections = new ArrayList<>();
        return m;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        open(sb, "SmoothStreamingMedia");
        sb.append(">\n");
        for (Protection p : protections) {
            p.write(sb);
        }
        for (StreamIndex s : streamIndices) {
            s.write(sb);
        }
        return sb.append("</SmoothStreamingMedia>\n").toString();
    }
}
