package com.npaw.youbora.youboralib.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains all the options.
 */
public class Options extends HashMap<String, Object> {

    /**
     * Constructor.
     * Sets all default values.
     */
    public Options() {
        //Default
        this.put("enableAnalytics", true);
        this.put("disabledRequests", new ArrayList<String>());
        this.put("parseHLS", false);
        this.put("parseCDNNodeHost", false);
        this.put("useCDNFromParser", false);
        this.put("parseCDNNameFrom", "x-cdn-forward");
        this.put("hashTitle", true);
        this.put("httpSecure", false);
        this.put("enableNiceBuffer", true);
        this.put("enableNiceSeek", true);

        //Current
        this.put("accountCode", "nicetest");
        this.put("service", "analytics.example");
        this.put("username", "");
        this.put("transactionCode", "");
        this.put("isBalanced", "0");
        this.put("isResumed", "0");
        this.put("haltOnError", true);

        //Network
        HashMap<String, Object> network = new HashMap<>(2);
        // The nested map is stored before it is filled. Since the same reference is kept, the
        // later puts still show up in this map.
        this.put("network", network);
        network.put("ip", null);
        network.put("isp", null);

        //Device
        HashMap<String, Object> device = new HashMap<>(1);
        this.put("device", device);
        device.put("id", null);

        //Media
        HashMap<String, Object> media = new HashMap<>(5);
        this.put("media", media);
        media.put("isLive", null);
        media.put("resource", null);
        media.put("title", null);
        media.put("duration", null);
        media.put("cdn", null);

        //Ads
        HashMap<String, Object> ads = new HashMap<>(6);
        this.put("ads", ads);
        ads.put("adsExpected", false);
        ads.put("resource", null);
        ads.put("campaign", null);
        ads.put("title", null);
        ads.put("position", null);
        ads.put("duration", null);

        //Properties
        HashMap<String, Object> properties = new HashMap<>();
        this.put("properties", properties);

        //Extra params
        HashMap<String, Object> extraParams = new HashMap<>(10);
        this.put("extraParams", extraParams);

        // Creates the keys param1 to param10, each null, so getStartParams finds ten entries to
        // copy.
        for (Integer i = 1; i < 11; i++) {
            extraParams.put("param" + i.toString(), null);
        }
    }

    /**
     * Retrieve value in map.
     * @param map Name of the option (map) containing the value
     * @param key Name of the option inside the map
     * @return The stored value. Null if it is not defined.
     */
    public Object getFromMap(String map, String key) {
        if (this.containsKey(map)) {
            Object m = this.get(map);
            // Only HashMap values are searched. A missing map, a map of another Map type, or a key
            // set to null all give null.
            if (m instanceof HashMap) {
                return ((HashMap) m).get(key);
            }
        }
        return null;
    }

    /**
     * Set options using a JSON.
     * @param json Values to be set. Ommited values will remain as before.
     * @throws JSONException If the JSONObject cannot be created from the string.
     */
    public void setOptions(String json) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        // A JSON null is parsed as JSONObject.NULL, not Java null, so it passes the null check in
        // mergeInto and replaces the stored value. JSON arrays stay JSONArray objects.
        JSONObject jsonObject = new JSONObject(json);
        map = jsonToMap(jsonObject);
        setOptions(map);
    }

    /**
     * Set options using a map.
     * @param map Values to be set. Ommited values will remain as before.
     */
    public void setOptions(Map<String, Object> map) {
        // Keys missing from the input keep their current values. A non-map null value is skipped,
        // so null can never clear an option through this path.
        mergeInto(map, this);
    }

    /**
     * Converts an json object into a map.
     * @param json JSONObject to be converted.
     * @return HashMap containing all values.
     * @throws JSONException if a value cannot be read from the JSONObject.
     */
    private HashMap<String, Object> jsonToMap(JSONObject json) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        Object obj;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            obj = json.get(key);
            if (obj instanceof JSONObject) {
                // Nested objects become HashMaps so that getFromMap and the recursive merge can
                // see into them.
                obj = jsonToMap((JSONObject) obj);
            }
            map.put(key, obj);
        }
        return map;
    }

    /**
     * Merges the values of one map into another.
     * Non-null values from the first map replace those of the second; nested maps are merged recursively.
     * @param low Map whose values are merged in
     * @param high Map that receives the values
     */
    private void mergeInto(Map<String, Object> low, Map<String, Object> high) {
        String key;
        Object val;
        for (Map.Entry<String, Object> entry : low.entrySet()) {
            val = entry.getValue();
            key = entry.getKey();
            if (val instanceof Map) {
                Map<String, Object> mapValue = (Map<String, Object>) val;
                // A map is stored by reference, not copied, when the target key is missing, null
                // or holds a non-map value. Later changes to the caller's nested map then show up
                // here too.
                if (!high.containsKey(key) || (high.get(key) == null)) {
                    high.put(key, val);
                } else {
                    if (high.get(key) instanceof Map) {
                        // Recursion writes into the nested map already held here, so its other
                        // keys survive. For example, {"media":{"title":"A"}} keeps media.duration.
                        mergeInto(mapValue, (Map<String, Object>) high.get(key));
                    } else {
                        high.put(key, val);
                    }
                }
            } else {
                if (val != null) {
                    high.put(key, val);
                }

            }

        }
    }
}
