// Stand-in for the Virtuoso download SDK's backplane Request. The backplane is the SDK maker's
// device registration and download rights server, which is not here: each request answers from
// what this device holds, and reports that no server took part ("backplane": "none").
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Request {
    protected final Context context;
    protected final String authority;

    protected Request(Context context, String authority) {
        this.context = context;
        this.authority = authority;
    }

    /** The answer of the request, as the backplane's JSON. */
    public JSONObject executeToJson(Context context, Bundle extras) {
        JSONObject json = new JSONObject();
        try {
            json.put("backplane", "none");
            json.put("success", answer(json));
        } catch (JSONException e) {
            // only string keys and simple values are put
        }
        return json;
    }

    /** Fills in the answer; true if the request succeeded. */
    protected abstract boolean answer(JSONObject json) throws JSONException;

    public static boolean isSuccess(Object json) {
        return json instanceof JSONObject && ((JSONObject) json).optBoolean("success", false);
    }
}
