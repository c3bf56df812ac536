// Stand-in for the Virtuoso download SDK's backplane request for permission to start a download.
// With no backplane server here, it checks the limits the backplane settings hold against the
// downloads on this device: -61 account limit, -62 asset limit, -64 copies limit.
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.database.Cursor;

import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadStartPermissionRequest extends Request {

    /** The permission stored with the asset. */
    public static final class AssetPermission implements IAssetPermission {
        private static final long serialVersionUID = 1L;
        public final boolean permitted;
        public final int code;

        AssetPermission(boolean permitted, int code) {
            this.permitted = permitted;
            this.code = code;
        }
    }

    private final String assetId;
    private final String uuid;
    private final int assetLimit;
    private boolean permitted;
    private int code;

    public DownloadStartPermissionRequest(Context context, String authority, String assetId, String uuid, int assetLimit) {
        super(context, authority);
        this.assetId = assetId;
        this.uuid = uuid;
        this.assetLimit = assetLimit;
    }

    private int count(String selection, String[] args) {
        Cursor c = new Assets(context, authority).getCursor(new String[]{"_id"}, selection, args);
        try {
            return c == null ? 0 : c.getCount();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    protected boolean answer(JSONObject json) throws JSONException {
        BackplaneSettings settings = BackplaneSettings.getInstance(context, authority);
        String others = "uuid<>? AND errorType IN (2, 10)";
        int account = count(others, new String[]{uuid});
        int copies = count(others + " AND assetId=?", new String[]{uuid, assetId});
        long perAsset = assetLimit > -1 ? assetLimit : settings.getMaxDownloadsPerAsset();
        code = 0;
        if (settings.getMaxDownloadsPerAccount() > -1 && account >= settings.getMaxDownloadsPerAccount()) {
            code = -61;
        } else if (perAsset > -1 && copies >= perAsset) {
            code = -62;
        } else if (settings.getMaxCopiesPerAsset() > -1 && copies >= settings.getMaxCopiesPerAsset()) {
            code = -64;
        }
        permitted = code == 0;
        json.put("permitted", permitted);
        json.put("code", code);
        return true;
    }

    public boolean downloadPermitted() {
        return permitted;
    }

    public int getPermissionResponseCode() {
        return code;
    }

    public IAssetPermission getAssetPermission() {
        return new AssetPermission(permitted, code);
    }
}
