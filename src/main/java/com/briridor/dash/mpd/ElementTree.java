/*
 * Builds a tree of elements from an XmlPullParser and writes it back out as tab-indented XML text.
 * parseElementTree recurses on each nested start tag, and every node keeps an unmodifiable list of
 * its children. Serialization walks the tree depth-first, can drop children with one tag name, and
 * lets subclasses add XML through the extraXmlString hook. The query methods look only at direct
 * ContentProtection children and their pssh text.
 */
package com.briridor.dash.mpd;

import android.text.TextUtils;

import com.briridor.exoplayer.com.google.android.exoplayer.util.ParserUtil;
import com.briridor.exoplayer.com.google.android.exoplayer.util.UriUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Element tree element
 */
public class ElementTree extends Element {

  /**
   * Never null. An absent list becomes an empty immutable list, and a given list is wrapped as a
   * view, not copied.
   */
  public final List<ElementTree> children;

  public ElementTree(String name, String attributes, List<ElementTree> children) {
    this(name, attributes, null, children);
  }

  protected ElementTree(String name, String attributes, String text, List<ElementTree> children) {
    super(name, attributes, text);
    if (children == null) {
      this.children = Collections.emptyList();
    } else {
      this.children = Collections.unmodifiableList(children);
    }
  }


  /**
   * Expects the parser on this element's start tag. Each text event overwrites text, so only the
   * last run is kept. For example, <a>hi<b/>\n</a> keeps the newline, which trimming turns into an
   * empty string.
   */
  public static ElementTree parseElementTree(XmlPullParser xpp) throws XmlPullParserException, IOException {
    final String name = xpp.getName();
    final String attributes = parseAttributes(xpp);

    String text = "";
    List<ElementTree> children = null;

    do {
      xpp.next();
      if (ParserUtil.isTextTag(xpp)) {
        text = xpp.getText();
      } else if (ParserUtil.isStartTag(xpp)) {
        // The list is created lazily, so a leaf passes null and gets the empty list.
        if (children == null) {
          children = new ArrayList<ElementTree>();
        }
        children.add(parseElementTree(xpp));
      }
    } while (!ParserUtil.isEndTag(xpp, name));

    return new ElementTree(name, attributes, text, children);
  }

  /**
   * Expects the parser on a BaseURL start tag. It moves one event forward, takes that text as the
   * URL, and adds a BaseURL child to the caller's list. It returns the text resolved against the
   * inherited base and leaves the parser on the text event.
   */
  protected static String parseBaseUrl(XmlPullParser xpp, String baseUrl, List<ElementTree> children) throws XmlPullParserException, IOException {
    final String attributes = parseAttributes(xpp);
    xpp.next();
    String text = xpp.getText();
    children.add(new ElementTree("BaseURL", attributes, text, null));
    return UriUtil.resolve(baseUrl, text);
  }


  /**
   * Returns the raw XML text representing the element tree. Optionally removes tagName which can be used for removing
   * the ContentProtection information
   */
  public String rawChildrenData(String omittedTag) {

    return rawChildrenData(true, omittedTag);
  }

  public String rawChildrenData(boolean omitExtraString) { return rawChildrenData(omitExtraString,null);}

  /**
   * Writes each direct child at indent zero, skipping names equal to omittedTag (case-sensitive).
   * It then appends this node's extra XML unless omitExtraString is set. This node's own tag and
   * text are never written.
   */
  public String rawChildrenData(boolean omitExtraString, String omittedTag)
  {
    final StringBuffer buffer = new StringBuffer();

    for (ElementTree child : children) {
      // Remove specific elements
      if (TextUtils.isEmpty(omittedTag) || !child.name.equals(omittedTag)) {
        buffer.append(child.toXmlString(0, omitExtraString, omittedTag));
      }

    }
    if (!omitExtraString) {
      String extra = extraXmlString(0);
      if (!TextUtils.isEmpty(extra)) {
        buffer.append(extra);
      }
    }

    return buffer.toString();
  }

  public boolean hasContentProtection()
  {
    boolean hasContentProtection = false;
    for (ElementTree child : children)
    {
      if (child.name.equalsIgnoreCase("ContentProtection")) {
        hasContentProtection = true;
        break;
      }
    }
    return hasContentProtection;
  }

  public boolean hasWidevineProtection()
  {
    boolean hasWidevineProtection = false;
    // check for Widevine
    for (ElementTree child : children)
    {
      // The whole attribute string is lowercased and searched, so the identifier matches in any
      // attribute and in any letter case.
      if (child.name.equalsIgnoreCase("ContentProtection") && !TextUtils.isEmpty(child.attributes)) {
        if (child.attributes.toLowerCase().contains("urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"))
        {
          hasWidevineProtection = true;
          break;
        }
      }
    }
    return hasWidevineProtection;
  }

  /**
   * Returns the trimmed text of the first cenc:pssh found, scanning matching ContentProtection
   * children in order, or null if there is none.
   */
  public String cencPsshData()
  {
    // Look for pssh data. 
    for (ElementTree child : children)
    {
        if (child.name.equalsIgnoreCase("ContentProtection") && !TextUtils.isEmpty(child.attributes)) {
        if (child.attributes.toLowerCase().contains("urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")) {
            for (ElementTree child2 : child.children) {
                if (child2.name.equalsIgnoreCase("cenc:pssh")) {
                    return child2.text;
                }
            }
        }
      }
    }
    return null;
  }

  public String rawChildrenDataNoBaseUrl() {
    return rawChildrenData("BaseURL");
  }

  public String rawChildrenData() {
      return rawChildrenData((String)null);
  }

  /**
   * Indent counts tabs and lines end in CRLF. At indent 1, a node P with attributes ` id="1"` and
   * text x gives a tab plus <P id="1">, then two tabs plus x, then a tab plus </P>.
   */
  public String toXmlString(int indent, boolean omitExtraStringData, String omittedTag) {
    final StringBuffer buffer = new StringBuffer();

    String wrapping = "";
    for (int i = 0; i < indent; i++) {
      wrapping = wrapping + "\t";
    }

    buffer.append(wrapping);
    buffer.append("<");
    buffer.append(name);
    if (!TextUtils.isEmpty(attributes)) {
      buffer.append(attributes);
    }
    buffer.append(">");
    buffer.append("\r\n");

    if (!TextUtils.isEmpty(text)) {
      buffer.append(wrapping);
      buffer.append("\t");
      buffer.append(text);
      buffer.append("\r\n");
    }
    int newIndent = indent + 1;
    for (ElementTree child : children) {
      // remove specific tags
      if (TextUtils.isEmpty(omittedTag) || !child.name.equals(omittedTag)) {
        // Deeper levels use the one-argument overload, so omittedTag and the omit flag act only on
        // this level and its children.
        buffer.append(child.toXmlString(newIndent));
      }
    }
    if (!omitExtraStringData) {
      String extra = extraXmlString(newIndent);
      if (!TextUtils.isEmpty(extra)) {
        buffer.append(extra);
      }
    }


    buffer.append(wrapping)
        .append("</")
        .append(name)
        .append(">")
        .append("\r\n");

    return buffer.toString();
  }

  public String toXmlString(int indent) {
    return toXmlString(indent, false, null);
  }

  public String toXmlString() {

    return toXmlString(0);
  }

  /**
   * Subclass hook for XML kept outside children. It receives the children's indent, and a null or
   * empty result adds nothing.
   */
  protected String extraXmlString(int indent) {
    return null;
  }
}
