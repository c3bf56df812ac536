// Stand-in for Google Tag Manager's Container: the values of a container loaded by TagManager
// from the app's raw resource, and the function-call callbacks registered on it.
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

public class Container {

    public interface FunctionCallMacroCallback {
        Object getValue(String functionName, Map<String, Object> parameters);
    }

    public interface FunctionCallTagCallback {
        void execute(String tagName, Map<String, Object> parameters);
    }

    private final String containerId;
    private final Map<String, Object> values;
    private final Map<String, FunctionCallMacroCallback> macroCallbacks = new HashMap<>();
    private final Map<String, FunctionCallTagCallback> tagCallbacks = new HashMap<>();

    Container(String containerId, Map<String, Object> values) {
        this.containerId = containerId;
        this.values = values;
    }

    /** The value under key as text, or "" when the container has none. */
    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /** True for a true value or the text "true"; false when the container has none. */
    public boolean getBoolean(String key) {
        Object value = values.get(key);
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    public void registerFunctionCallMacroCallback(String customMacroName, FunctionCallMacroCallback customMacroCallback) {
        macroCallbacks.put(customMacroName, customMacroCallback);
    }

    public void registerFunctionCallTagCallback(String customTagName, FunctionCallTagCallback customTagCallback) {
        tagCallbacks.put(customTagName, customTagCallback);
    }
}
