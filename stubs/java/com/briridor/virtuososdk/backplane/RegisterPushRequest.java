// Stand-in for the Virtuoso download SDK's backplane request that registers the device's push
// token. With no backplane server here, nothing is sent and the request reports it did not
// succeed.
package com.briridor.virtuososdk.backplane;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPushRequest extends Request {
    private final String token;

    public RegisterPushRequest(Context context, String token) {
        super(context, null);
        this.token = token;
    }

    @Override
    protected boolean answer(JSONObject json) throws JSONException {
        json.put("push_token", token);
        return false;
    }
}
