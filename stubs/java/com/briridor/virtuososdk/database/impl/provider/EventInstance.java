// Stand-in for the Virtuoso download SDK's event store: download and playback events kept in the
// provider's events table until the backplane collects them.
package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;

public class EventInstance {
    private final Context context;
    private final String authority;

    public EventInstance(Context context, String authority) {
        this.context = context;
        this.authority = authority;
    }

    public static Uri CONTENT_URI(String authority) {
        return Uri.parse("content://" + authority + "/events");
    }

    public Uri addEvent(IEngVEvent event) {
        ContentValues values = new ContentValues();
        values.put("name", event.name());
        values.put("assetId", event.assetId());
        values.put("assetDbId", event.assetDbId());
        values.put("network", event.network());
        values.put("data", event.data());
        values.put("numericData", event.numericData());
        values.put("timestamp", event.timestamp());
        if ("playback_initiated".equals(event.name())) {
            // the first play of a downloaded asset starts its expiry after play
            ContentValues first = new ContentValues();
            first.put("firstPlayTime", event.timestamp());
            context.getContentResolver().update(ContentUris.withAppendedId(File.FileColumns.CONTENT_URI(authority), event.assetDbId()),
                    first, "firstPlayTime<=0", null);
        }
        return context.getContentResolver().insert(CONTENT_URI(authority), values);
    }
}
