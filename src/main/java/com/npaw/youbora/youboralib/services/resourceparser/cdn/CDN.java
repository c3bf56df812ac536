/*
 * Plain mutable holder for one CDN: its code, the response headers to inspect, extra request
 * headers, and an optional listener. It does no matching itself, and its getters and setters store
 * and return fields as given.
 */
package com.npaw.youbora.youboralib.services.resourceparser.cdn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CDN {

    public interface CDNInfoListener {
        /**
         * Receives the response headers, keyed by name with all their values, plus the code parsed
         * so far, and returns the code to use.
         */
        String getCDNCode(Map<String, List<String>> headers, String parsedCode);
    }

    private List<CDNHeader> headers;
    private Map<String, String> requestHeaders;
    private String code;
    private CDNInfoListener cdnInfoListener = null;

    public CDN(String code, List<CDNHeader> headers, Map<String, String> requestHeaders) {
        this.code = code;
        this.setHeaders(headers);
        // A null map becomes an empty one, so request headers are non-null unless a setter later
        // stores null. The header list is kept as passed, null included.
        this.setRequestHeaders(requestHeaders != null ? requestHeaders : new HashMap<String, String>(0));
    }

    public List<CDNHeader> getHeaders() {
        return headers;
    }

    public void setHeaders(List<CDNHeader> headers) {
        this.headers = headers;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCdnInfoListener(CDNInfoListener cdnInfoListener) {
        this.cdnInfoListener = cdnInfoListener;
    }

    public CDNInfoListener getCdnInfoListener() {
        return cdnInfoListener;
    }
}
