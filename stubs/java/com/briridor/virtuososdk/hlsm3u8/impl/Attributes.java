// Part of the stand-in for the Virtuoso download SDK's HLS playlist model: reads the
// NAME=value,NAME="value" attribute lists of HLS tags.
package com.briridor.virtuososdk.hlsm3u8.impl;

import java.util.LinkedHashMap;
import java.util.Map;

final class Attributes {
    private Attributes() {
    }

    static Map<String, String> parse(String list) {
        Map<String, String> map = new LinkedHashMap<>();
        int i = 0;
        int n = list.length();
        while (i < n) {
            int eq = list.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            String name = list.substring(i, eq).trim();
            int j = eq + 1;
            String value;
            if (j < n && list.charAt(j) == '"') {
                int close = list.indexOf('"', j + 1);
                if (close < 0) {
                    close = n;
                }
                value = list.substring(j + 1, close);
                j = close + 1;
            } else {
                int comma = list.indexOf(',', j);
                if (comma < 0) {
                    comma = n;
                }
                value = list.substring(j, comma).trim();
                j = comma;
            }
            map.put(name, value);
            int comma = list.indexOf(',', j);
            i = comma < 0 ? n : comma + 1;
        }
        return map;
    }

    static int toInt(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
