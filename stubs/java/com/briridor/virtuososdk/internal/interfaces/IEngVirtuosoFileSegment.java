// Stand-in for the Virtuoso download SDK's engine type IEngVirtuosoFileSegment: a segment as the
// download engine and the local proxy handle it.
package com.briridor.virtuososdk.internal.interfaces;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.client.ISegment;

public interface IEngVirtuosoFileSegment extends ISegment {
    void setMarkedComplete(boolean complete);

    boolean isMarkedComplete();

    void setRemotePath(String remotePath);

    String getSubtype();

    String getTemplatedSubtypeSub();

    String getTemplatedSubtypeSubTag();

    double percentWeighting();

    double FractionCompleteOfParent();

    void setType(int type);

    void setSubtype(String subType);

    void setExpectedSize(double size);

    void setCurrentSize(double bytes);

    void setPending(boolean pending);

    void setMimeType(String mimeType);

    String getMimeType();

    ContentValues updatevalues(boolean urlOnly);

    void markComplete();

    boolean saveOnCompleteMessage(Context context);

    void setFilePath(String path);

    void generateFilePath();

    String encryptData();

    String encryptMethod();

    String internalFilePath();

    void setCustomHeaders(Bundle headers);

    Bundle getCustomHeaders();

    int getLastStatusCode();

    void setStatusCode(int code);

    double getContentLength();

    void setContentLength(double contentLength);

    String getParentUuid();

    boolean isRawDataSegment();

    String getRawTag();

    int getRawParent();

    int getRawId();

    String getRawAttribs();
}
