// Stand-in for the Virtuoso download SDK's engine type IEngVAsset: an asset as the download
// engine reads and updates it.
package com.briridor.virtuososdk.internal.interfaces;

import android.content.ContentValues;
import android.os.Bundle;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetPermission;

public interface IEngVAsset extends IAsset {
    void setCurrentSize(double size);

    void setExpectedSize(double size);

    void setContentLength(double length);

    void setDownloadStatus(int status);

    boolean isPending();

    void setPending(boolean pending);

    Bundle getCustomHeaders();

    int getDownloadPermissionCode();

    void setDownloadPermissionCode(int code);

    int getAssetDownloadLimit();

    void setPermissionResponse(IAssetPermission permission);

    IAssetPermission getPermissionResponse();

    void setCompletionTime(long time);

    void setFirstPlayTime(long time);

    void setErrorCount(long count);

    int getLastStatusCode();

    void setStatusCode(int code);

    int retryCount();

    void setRetryCount(int count);

    String clientProviderAuth();

    int getContentState();

    void setContentState(int state);

    /** The values written back to the asset's row. */
    ContentValues getContentValues();
}
