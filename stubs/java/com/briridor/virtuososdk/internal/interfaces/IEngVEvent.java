// Stand-in for the Virtuoso download SDK's engine type IEngVEvent: a download or playback event
// stored for the backplane.
package com.briridor.virtuososdk.internal.interfaces;

import android.content.Context;

public interface IEngVEvent {
    IEngVEvent setData(long data);

    IEngVEvent setData(String data);

    IEngVEvent setAssetId(int assetDbId);

    /** Stores the event through the SDK provider of the authority. */
    void save(Context context, String authority);

    String name();

    String assetId();

    int assetDbId();

    String network();

    String data();

    long numericData();

    long timestamp();
}
