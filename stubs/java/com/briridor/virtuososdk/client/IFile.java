// Stand-in for the Virtuoso download SDK's client type IFile: a single-file asset with a path.
package com.briridor.virtuososdk.client;

public interface IFile extends IAsset {
    String getFilePath();
}
