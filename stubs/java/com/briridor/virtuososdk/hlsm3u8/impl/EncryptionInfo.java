// Stand-in for the Virtuoso download SDK's HLS model EncryptionInfo: one #EXT-X-KEY tag.
package com.briridor.virtuososdk.hlsm3u8.impl;

import java.net.URI;
import java.util.Map;

public class EncryptionInfo {
    private final URI uri;
    private final String method;
    private final String extra;

    EncryptionInfo(URI uri, String method, String extra) {
        this.uri = uri;
        this.method = method;
        this.extra = extra;
    }

    /** From the tag's attribute list; extra holds the attributes other than METHOD and URI. */
    static EncryptionInfo fromAttributes(String list, URI base) {
        Map<String, String> attrs = Attributes.parse(list);
        StringBuilder extra = new StringBuilder();
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            if (!e.getKey().equals("METHOD") && !e.getKey().equals("URI")) {
                if (extra.length() > 0) {
                    extra.append(',');
                }
                extra.append(e.getKey()).append('=').append(e.getValue());
            }
        }
        String u = attrs.get("URI");
        return new EncryptionInfo(u == null ? null : URI.create(u), attrs.get("METHOD"),
                extra.length() == 0 ? null : extra.toString());
    }

    public URI getURI() {
        return uri;
    }

    public String getMethod() {
        return method;
    }

    public String getExtra() {
        return extra;
    }

    public boolean isEqual(EncryptionInfo other) {
        return other != null && String.valueOf(uri).equals(String.valueOf(other.uri))
                && String.valueOf(method).equals(String.valueOf(other.method))
                && String.valueOf(extra).equals(String.valueOf(other.extra));
    }
}
