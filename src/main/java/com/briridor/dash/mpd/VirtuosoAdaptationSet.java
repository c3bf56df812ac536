/*
 * Parses an AdaptationSet element into a tree node holding its media type, language, MIME type,
 * effective base URL, Representations and the segment description in force. While scanning, it
 * tracks the latest segment description and hands it to each Representation parsed after it, so
 * the order of children matters. Representations and the segment stay out of the generic children
 * and are written back through extraXmlString.
 */
package com.briridor.dash.mpd;

import android.text.TextUtils;

import com.briridor.exoplayer.com.google.android.exoplayer.util.MimeTypes;
import com.briridor.exoplayer.com.google.android.exoplayer.util.ParserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.SingleSegmentBase;
import unnamed.SegmentList;
import unnamed.SegmentTemplate;

public class VirtuosoAdaptationSet extends ElementTree {

  public static final String MPD_TAG = "AdaptationSet";

  public static final int TYPE_UNKNOWN = -1;
  public static final int TYPE_VIDEO = 2;
  public static final int TYPE_AUDIO = 3;
  public static final int TYPE_TEXT = 5;
  public static final int TYPE_INIT = 6;

  public final int type;
  public final String baseUrl;
  public final List<VirtuosoRepresentation> representations;
  public final String language;
  public final String mimetype;

  /**
   * The parent's segment when none appears inside, otherwise the last one parsed, and null if
   * neither exists.
   */
  public final VirtuosoSegment vsegment;

  /* package */ VirtuosoAdaptationSet(String attributes, String text, String baseUrl, int type, String language,
      String mimetype, List<ElementTree> children, List<VirtuosoRepresentation> representations, VirtuosoSegment segment) {
    super(MPD_TAG, attributes, text, children);

    this.type = type;
    this.baseUrl = baseUrl;
    this.representations = representations;
    this.language = language;
    this.mimetype = mimetype;
    this.vsegment = segment;
  }

  @Override
  protected String extraXmlString(int indent) {
    final StringBuffer buffer = new StringBuffer();

    if (vsegment != null) {
      buffer.append(vsegment.toXmlString(indent));
    }

    for (VirtuosoRepresentation representation : representations) {
      buffer.append(representation.toXmlString(indent));
    }

    return buffer.toString();
  }

  /**
   * Expects the parser on the AdaptationSet start tag and returns with it on the matching end tag.
   * contentType, lang and mimeType are read before the loop consumes the tag.
   */
  public static VirtuosoAdaptationSet parse(XmlPullParser xpp, String baseUrl, VirtuosoSegment parent) throws XmlPullParserException, IOException {
    final String attributes = parseAttributes(xpp);
    int type = typeFromContentType(xpp);
    String language = null;
    String mimetype = null;

    language = ParserUtil.parseString(xpp, "lang");
    mimetype = ParserUtil.parseString(xpp, "mimeType");

    String text = null;

    List<ElementTree> children = new ArrayList<ElementTree>();
    List<VirtuosoRepresentation> representations = new ArrayList<VirtuosoRepresentation>();

    VirtuosoSegment currentSegment = parent;
    // Only the first BaseURL is resolved and stored as a child; any later BaseURL start tag is
    // ignored.
    boolean _baseFound = false;
    String _baseUrl = baseUrl;
    do {
      xpp.next();
      if (ParserUtil.isStartTag(xpp, "BaseURL")) {
        if (!_baseFound) {
          _baseUrl = parseBaseUrl(xpp, _baseUrl, children);
          _baseFound = true;
        }
      } else if (ParserUtil.isStartTag(xpp, "Representation")) {
        // Each representation gets the base URL and segment known at that point, so a BaseURL or
        // segment element placed after it does not affect it.
        representations.add(VirtuosoRepresentation.parse(xpp, _baseUrl, mimetype, language, currentSegment));
      } else if (ParserUtil.isStartTag(xpp, "SegmentBase")) {
        // The current segment is cast to the new element's class and handed to its parser. The
        // result becomes the segment for any Representations that follow.
        currentSegment = SingleSegmentBase.parseSingleSegmentBase(xpp, _baseUrl, (SingleSegmentBase) currentSegment);
      } else if (ParserUtil.isStartTag(xpp, "SegmentList")) {
        currentSegment = SegmentList.parseSegmentList(xpp, _baseUrl, (SegmentList) currentSegment);
      } else if (ParserUtil.isStartTag(xpp, "SegmentTemplate")) {
        currentSegment = SegmentTemplate.parseSegmentTemplate(xpp, _baseUrl, (SegmentTemplate) currentSegment);
      } else if (ParserUtil.isTextTag(xpp)) {
        text = xpp.getText();
      } else if (ParserUtil.isStartTag(xpp)) {
        children.add(ElementTree.parseElementTree(xpp));
      }
    } while (!ParserUtil.isEndTag(xpp, MPD_TAG));


    // The type falls back in order: contentType, then the set's mimeType, then the first
    // representation's mimeType. That last value also replaces mimetype when it differs. E.g. with
    // no contentType and no mimeType, a first representation of audio/mp4 gives TYPE_AUDIO and
    // mimetype audio/mp4.
    if (type == TYPE_UNKNOWN) {
      type = typeFromMimeType(mimetype);

      if (type == TYPE_UNKNOWN && representations.size() > 0) {
        String representationMimeType = representations.get(0).mimeType;

        if (!TextUtils.isEmpty(representationMimeType) && !representationMimeType.equals(mimetype)) {
          mimetype = representationMimeType;
          type = typeFromMimeType(mimetype);
        }
      }
    }

    return new VirtuosoAdaptationSet(attributes, text, _baseUrl, type, language, mimetype, children, representations, currentSegment);
  }

  /**
   * Matches audio and video by prefix; anything else counts as text only if MimeTypes.isText
   * accepts it. A null or empty value gives TYPE_UNKNOWN.
   */
  protected static int typeFromMimeType(String mimeType) {
    int type = TYPE_UNKNOWN;

    if (!TextUtils.isEmpty(mimeType)) {
      if (mimeType.startsWith("audio")) {
        type = TYPE_AUDIO;
      } else if (mimeType.startsWith("video")) {
        type = TYPE_VIDEO;
      } else if (MimeTypes.isText(mimeType)) {
        type = TYPE_TEXT;
      }
    }
    return type;
  }

  /**
   * Reads the current start tag, so it must run before the parser advances; a missing attribute
   * gives TYPE_UNKNOWN.
   */
  protected static int typeFromContentType(XmlPullParser xpp) {
    int type = TYPE_UNKNOWN;
    String mimeType = xpp.getAttributeValue(null, "contentType");

    if (!TextUtils.isEmpty(mimeType)) {
      if (mimeType.startsWith("audio")) {
        type = TYPE_AUDIO;
      } else if (mimeType.startsWith("video")) {
        type = TYPE_VIDEO;
      } else if (mimeType.startsWith("text")) {
        type = TYPE_TEXT;
      }
    }
    return type;
  }
}
