// Stand-in for the Virtuoso download SDK's engine type IEngVFile: a single-file asset.
package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.IFile;

public interface IEngVFile extends IEngVAsset, IFile {
    String internalFilePath();

    void setFilePath(String path);

    String getExpectedMimeType();

    void setMimeType(String mimeType);
}
