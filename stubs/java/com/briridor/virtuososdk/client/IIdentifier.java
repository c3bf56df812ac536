// Stand-in for the Virtuoso download SDK's client type IIdentifier (the SDK is not served by any
// registry): what identifies a stored asset or segment.
package com.briridor.virtuososdk.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoFileBase;

public interface IIdentifier extends Parcelable {
    int getId();

    String getUuid();

    /** 1 single file, 4 segmented asset. */
    int getType();

    Parcelable.Creator<IIdentifier> CREATOR = new Parcelable.Creator<IIdentifier>() {
        @Override
        public IIdentifier createFromParcel(Parcel source) {
            return VirtuosoFileBase.CREATOR.createFromParcel(source);
        }

        @Override
        public IIdentifier[] newArray(int size) {
            return new IIdentifier[size];
        }
    };
}
