// Stand-in for Adobe media-core's Metadata (com.adobe.mediacore.metadata.Metadata): string values by key.
package com.adobe.mediacore.metadata;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Metadata {

    private final Map<String, String> values = new LinkedHashMap<>();

    public Set<String> keySet() {
        return values.keySet();
    }

    public String getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
