// Stand-in for the Virtuoso download SDK's client type IIdentifier (the SDK is not served by any
// registry): what identifies a stored asset or segment.
package com.briridor.virtuososdk.client;

import android.os.Parcelable;

public interface IIdentifier extends Parcelable {
    int getId();

    String getUuid();

    /** 1 single file, 4 segmented asset. */
    int getType();
}
