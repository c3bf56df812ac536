// Stand-in for the Virtuoso download SDK's VirtuosoContentBox: the SDK's process-wide context,
// where an asset's files go, the local playback server's address, and the receiver that hands
// the SDK's broadcasts to the client's observers.
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.File;

public final class VirtuosoContentBox {
    private VirtuosoContentBox() {
    }

    /** Registry key of the download throttle (percent of full speed; 0 is no throttle). */
    public static final String THROTTLE_DOWNLOAD = "throttle_download";

    public static Context appContext;

    public static int getThrottleDownload(Context context, String authority) {
        String value = new RegistryInstance(context.getContentResolver(), authority).get(THROTTLE_DOWNLOAD);
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }

    /** The asset's own folder under the download root: root/uuid/. */
    public static String buildLocalBaseDir(IEngVSegmentedFile file, ContentResolver resolver, String localDir, Context context) {
        File dir = new File(localDir, file.getUuid());
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    /** Base URL of the running local playback server, or null while it is not running. */
    public static String httpServiceBase() {
        return CommonUtil.getProxy();
    }

    /** Receives the SDK's broadcasts for the client and passes them to the registered observers. */
    public static class ClientMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent local = new Intent(intent);
            local.setComponent(null);
            LocalBroadcastManager.getInstance(context).sendBroadcast(local);
        }
    }
}
