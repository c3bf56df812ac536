// Stand-in for the Virtuoso download SDK's backplane request that tells the backplane which downloads were played. With no backplane
// server here, nothing is sent and the request reports it did not succeed.
package com.briridor.virtuososdk.backplane;

import android.content.Context;

import org.json.JSONObject;

public class AssetsViewedRequest extends Request {
    public AssetsViewedRequest(Context context, String authority) {
        super(context, authority);
    }

    @Override
    protected boolean answer(JSONObject json) {
        return false;
    }
}
