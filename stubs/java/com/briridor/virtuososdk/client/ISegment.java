// Stand-in for the Virtuoso download SDK's client type ISegment: one stored segment of a
// segmented asset.
package com.briridor.virtuososdk.client;

import android.content.Context;

public interface ISegment {
    int getId();

    int getType();

    String getRemotePath();

    String getFilePath();

    int getDownloadStatus();

    void setDownloadStatus(int status);

    double getExpectedSize();

    double getCurrentSize();

    boolean isPending();

    int getDuration();

    boolean isEncryptionSegment();

    String getRawData();

    boolean update(Context context, boolean urlOnly);
}
