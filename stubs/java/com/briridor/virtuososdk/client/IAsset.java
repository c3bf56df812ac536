// Stand-in for the Virtuoso download SDK's client type IAsset: a stored download with its
// windows, expiry and sizes.
package com.briridor.virtuososdk.client;

public interface IAsset extends IIdentifier {
    String getAssetId();

    String getAssetURL();

    String getMetadata();

    void setMetadata(String metadata);

    int getDownloadStatus();

    double getExpectedSize();

    double getCurrentSize();

    double getContentLength();

    long getErrorCount();

    long getEad();

    void setEad(long ead);

    long getEap();

    void setEap(long eap);

    long getStartWindow();

    void setStartWindow(long startWindow);

    long getEndWindow();

    void setEndWindow(long endWindow);

    long getCompletionTime();

    long getFirstPlayTime();
}
