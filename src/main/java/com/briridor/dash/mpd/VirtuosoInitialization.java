/*
 * Parses an Initialization element into a tree node that keeps its sourceURL and inherited base
 * URL, turns its byte range into a start offset and length, and resolves the full URL on request.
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
 * Initialization element of a DASH segment description.
 */
public class VirtuosoInitialization extends ElementTree {

  public static final String MPD_TAG = "Initialization";

  public final String baseUri;
  public final String referenceUri;

  public final long start;
  /**
   * Length is -1 when no end offset is given; start is 0 when no range is given.
   */
  public final long length;

  private VirtuosoInitialization(String attributes, String text, List<ElementTree> children, String baseUri, String sourceUrl, long start, long length) {
    super(MPD_TAG, attributes, text, children);


    this.baseUri = baseUri;
    this.referenceUri = sourceUrl;
    this.start = start;
    this.length = length;

  }

  public String sourceUrl() { return this.referenceUri;}

  public String url() { return UriUtil.resolve(baseUri, referenceUri);}

  public static VirtuosoInitialization parse(XmlPullParser xpp, String baseUrl) throws XmlPullParserException, IOException {
    String baseUri;
    long start, length;

    // sourceURL is dropped from the stored attributes, so serialized output lacks it. sourceUrl()
    // returns the raw value and url() the resolved one.
    final String attributes = parseAttributes(xpp, "sourceURL");
    baseUri = baseUrl;

    String sourceUrl = xpp.getAttributeValue(null, "sourceURL");
    String rangeString = xpp.getAttributeValue(null, "range");
    if (rangeString != null) {
      String[] range_num = rangeString.split("-");
      start = Long.parseLong(range_num[0].trim());
      // The range is inclusive, so 0-863 gives start 0 and length 864. A single number gives
      // length -1, and a non-numeric part throws NumberFormatException.
      if (range_num.length == 2)
        length = Long.parseLong(range_num[1].trim()) - start + 1;
      else
        length = -1;
    } else {
      start = 0;
      length = -1;
    }
    String text = null;

    List<ElementTree> children = new ArrayList<ElementTree>();
    do {
      xpp.next();
      if (ParserUtil.isTextTag(xpp)) {
        text = xpp.getText();
      } else if (ParserUtil.isStartTag(xpp)) {
        children.add(ElementTree.parseElementTree(xpp));
      }
    } while (!ParserUtil.isEndTag(xpp, MPD_TAG));

    return new VirtuosoInitialization(attributes, text, children, baseUri, sourceUrl, start, length);
  }
}
