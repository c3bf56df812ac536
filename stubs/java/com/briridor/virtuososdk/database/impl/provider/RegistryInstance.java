// Stand-in for the Virtuoso download SDK's registry: name/value pairs in the provider's registry
// table, shared by the SDK's settings classes.
package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.concurrent.locks.ReentrantLock;

public class RegistryInstance {

    /** Registry key of the folder the downloads go to. */
    public static final String BASE_DESTINATION_PATH = "base_destination_path";

    private static final ReentrantLock LOCK = new ReentrantLock();

    protected final String authority;
    protected final ContentResolver resolver;
    protected final ReentrantLock mutex = LOCK;

    public RegistryInstance(ContentResolver resolver, String authority) {
        this.resolver = resolver;
        this.authority = authority;
    }

    protected Uri uri() {
        return Registry.RegistryColumns.CONTENT_URI(authority);
    }

    public String get(String name) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri(), new String[]{"value"}, "name=?", new String[]{name}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            CnCLogger.Log.e("registry read failed for " + name, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public void set(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        mutex.lock();
        try {
            resolver.insert(uri(), values);
        } finally {
            mutex.unlock();
        }
    }

    /** The folder the downloads go to: the stored one, else the SDK's root for this authority. */
    public String GetRegistryBaseDestinationPath(Context context) {
        String path = get(BASE_DESTINATION_PATH);
        if (TextUtils.isEmpty(path)) {
            path = CommonUtil.Directory.getRoot(context) + "/" + authority;
            new java.io.File(path).mkdirs();
        }
        return path;
    }

    /** Stores every entry of the bundle as text. */
    public void updateFromBundle(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            set(key, value == null ? null : value.toString());
        }
    }

    /** Every registry entry. */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri(), new String[]{"name", "value"}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                bundle.putString(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bundle;
    }

    /** Deletes the entries named by the bundle's keys. */
    public void removeValues(Bundle bundle) {
        mutex.lock();
        try {
            for (String key : bundle.keySet()) {
                resolver.delete(uri(), "name=?", new String[]{key});
            }
        } finally {
            mutex.unlock();
        }
    }

    protected long getLong(String name, long fallback) {
        String value = get(name);
        if (TextUtils.isEmpty(value)) {
            return fallback;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return (long) Double.parseDouble(value);
        }
    }

    protected boolean getBool(String name, boolean fallback) {
        String value = get(name);
        return TextUtils.isEmpty(value) ? fallback : Boolean.parseBoolean(value);
    }
}
