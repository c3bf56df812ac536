/*
 * Parses a SegmentURL element into a tree node that also keeps its media reference and inherited
 * base URL, and resolves them into a segment URL on request.
 */
package com.briridor.dash.mpd;

import com.briridor.exoplayer.com.google.android.exoplayer.util.ParserUtil;
import com.briridor.exoplayer.com.google.android.exoplayer.util.UriUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * SegmentURL element (segment connector data structure)
 */
public class SegmentUrl extends ElementTree {

  public static final String MPD_TAG = "SegmentURL";

  final String media;
  String baseUrl;

  private SegmentUrl(String attributes, String text, List<ElementTree> children, String baseUrl, String media) {
    super(MPD_TAG, attributes, text, children);
    this.baseUrl = baseUrl;
    this.media = media;
  }

  public static SegmentUrl parse(XmlPullParser xpp, String baseUrl) throws XmlPullParserException, IOException {
    // media is left out of the stored attributes, so serialized output lacks it; the value is kept
    // in its own field.
    final String attributes = parseAttributes(xpp, "media");

    List<ElementTree> children = new ArrayList<ElementTree>();
    String text = null;

    String media = xpp.getAttributeValue(null, "media");
    String rangeString = xpp.getAttributeValue(null, "mediaRange");

    // the range values are only validated, not stored
    if (rangeString != null) {
      // A non-numeric part throws NumberFormatException out of parse. For example, 0-499 checks 0
      // and 499, while 100- splits into one part, so only 100 is checked.
      String[] range_num = rangeString.split("-");
      Long.parseLong(range_num[0]);
      if (range_num.length == 2)
        Long.parseLong(range_num[1]);
    }

    do {
      xpp.next();
      if (ParserUtil.isTextTag(xpp)) {
        text = xpp.getText();
      } else if (ParserUtil.isStartTag(xpp)) {
        children.add(ElementTree.parseElementTree(xpp));
      }
    } while (!ParserUtil.isEndTag(xpp, MPD_TAG));
    return new SegmentUrl(attributes, text, children, baseUrl, media);
  }


  /**
   * Resolves at call time, so a later change to the package-visible baseUrl field changes the
   * result.
   */
  public String url() {
    return UriUtil.resolve(baseUrl, media);
  }

  public String mediaReference() { return media;}
}
