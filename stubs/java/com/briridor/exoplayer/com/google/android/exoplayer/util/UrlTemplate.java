// Stand-in for the repackaged ExoPlayer 1.x type of the same name that the Virtuoso download SDK ships: a DASH SegmentTemplate URL with $RepresentationID$, $Number$, $Bandwidth$ and $Time$.
package com.briridor.exoplayer.com.google.android.exoplayer.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UrlTemplate {
    private static final Pattern ID = Pattern.compile("\\$(RepresentationID|Number|Bandwidth|Time)(%0\\d+d)?\\$");

    private final String template;

    private UrlTemplate(String template) {
        this.template = template;
    }

    /**
     * Keeps the raw string and scans it on every buildUri call, whereas ExoPlayer parses the
     * template once here and substitutes from that parse.
     */
    public static UrlTemplate compile(String template) {
        return new UrlTemplate(template);
    }

    public String buildUri(String representationId, int segmentNumber, int bandwidth, long time) {
        StringBuffer sb = new StringBuffer();
        Matcher m = ID.matcher(template);
        while (m.find()) {
            String format = m.group(2) == null ? "%d" : m.group(2);
            String value;
            switch (m.group(1)) {
                case "RepresentationID":
                    value = representationId;
                    break;
                case "Number":
                    value = String.format(format, segmentNumber);
                    break;
                case "Bandwidth":
                    value = String.format(format, bandwidth);
                    break;
                default:
                    value = String.format(format, time);
                    break;
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(sb);
        return sb.toString().replace("$$", "$");
    }
}
