// Stand-in for the Virtuoso download SDK's backplane request that tells the backplane which downloads finished. With no backplane
// server here, nothing is sent and the request reports it did not succeed.
package com.briridor.virtuososdk.backplane;

import android.content.Context;

import org.json.JSONObject;

public class DownloadEndPermissionRequest extends Request {
    public DownloadEndPermissionRequest(Context context, String authority) {
        super(context, authority);
    }

    @Override
    protected boolean answer(JSONObject json) {
        return false;
    }
}
