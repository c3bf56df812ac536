// Stand-in for the Virtuoso download SDK's VirtuosoEngineStatus: the engine's status with its
// extras, as sent to the client.
package com.briridor.virtuososdk.download;

import android.os.Bundle;
import android.os.Parcel;

import com.briridor.virtuososdk.internal.interfaces.IVirtuosoDownloadEngineStatus;

public class VirtuosoEngineStatus implements IVirtuosoDownloadEngineStatus {
    private volatile int status = 1;
    private Bundle extras = new Bundle();

    public VirtuosoEngineStatus() {
    }

    @Override
    public int status() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Bundle extras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras == null ? new Bundle() : extras;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(status);
        out.writeBundle(extras);
    }

    public static final Creator<VirtuosoEngineStatus> CREATOR = new Creator<VirtuosoEngineStatus>() {
        @Override
        public VirtuosoEngineStatus createFromParcel(Parcel in) {
            VirtuosoEngineStatus s = new VirtuosoEngineStatus();
            s.status = in.readInt();
            s.extras = in.readBundle(VirtuosoEngineStatus.class.getClassLoader());
            return s;
        }

        @Override
        public VirtuosoEngineStatus[] newArray(int size) {
            return new VirtuosoEngineStatus[size];
        }
    };
}
