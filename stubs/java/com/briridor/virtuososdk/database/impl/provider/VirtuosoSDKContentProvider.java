// Stand-in for the Virtuoso download SDK's content provider: the SQLite store of assets,
// segments, master playlist lines, the registry (settings included), events and the download
// queue, under the URIs the SDK classes in src/main/java query. The app declares its subclass in the manifest.
package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.briridor.virtuososdk.database.impl.VSdkDb;

public class VirtuosoSDKContentProvider extends ContentProvider {

    private static String authority;

    private static final int ASSETS = 1;
    private static final int ASSET_ID = 2;
    private static final int ASSET_UUID = 3;
    private static final int ASSET_QUEUE = 4;
    private static final int SEGMENTS = 10;
    private static final int SEGMENT_ID = 11;
    private static final int SEGMENT_PARENT = 12;
    private static final int ROOT_MANIFEST = 20;
    private static final int REGISTRY = 30;
    private static final int EVENTS = 40;
    private static final int QUEUE = 50;

    private UriMatcher matcher;
    private VSdkDb db;

    public static void setAuthority(String auth) {
        authority = auth;
    }

    /** The authority set by the app's subclass, or null before it loads. */
    public static String authority() {
        return authority;
    }

    public String getAuthority() {
        return authority;
    }

    @Override
    public boolean onCreate() {
        String auth = getAuthority();
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(auth, "content", ASSETS);
        matcher.addURI(auth, "content/queue", ASSET_QUEUE);
        matcher.addURI(auth, "content/#", ASSET_ID);
        matcher.addURI(auth, "content/cid/*", ASSET_UUID);
        matcher.addURI(auth, "segment", SEGMENTS);
        matcher.addURI(auth, "segment/#", SEGMENT_ID);
        matcher.addURI(auth, "segment/parent/*", SEGMENT_PARENT);
        matcher.addURI(auth, "root_manifest", ROOT_MANIFEST);
        matcher.addURI(auth, "registry", REGISTRY);
        matcher.addURI(auth, "events", EVENTS);
        matcher.addURI(auth, "queue", QUEUE);
        db = VSdkDb.open(getContext(), auth);
        return true;
    }

    @Override
    public void shutdown() {
        db.closeIfRequested();
    }

    /** Table and the selection the URI itself adds. */
    private String[] target(Uri uri) {
        switch (matcher.match(uri)) {
            case ASSETS: return new String[]{VSdkDb.ASSETS, null};
            case ASSET_ID: return new String[]{VSdkDb.ASSETS, "_id=" + ContentUris.parseId(uri)};
            case ASSET_UUID: return new String[]{VSdkDb.ASSETS, "uuid=" + android.database.DatabaseUtils.sqlEscapeString(uri.getLastPathSegment())};
            case SEGMENTS: return new String[]{VSdkDb.SEGMENTS, null};
            case SEGMENT_ID: return new String[]{VSdkDb.SEGMENTS, "_id=" + ContentUris.parseId(uri)};
            case SEGMENT_PARENT: return new String[]{VSdkDb.SEGMENTS, "parentUuid=" + android.database.DatabaseUtils.sqlEscapeString(uri.getLastPathSegment())};
            case ROOT_MANIFEST: return new String[]{VSdkDb.ROOT_MANIFEST, null};
            case REGISTRY: return new String[]{VSdkDb.REGISTRY, null};
            case EVENTS: return new String[]{VSdkDb.EVENTS, null};
            case QUEUE: return new String[]{VSdkDb.QUEUE, null};
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String and(String a, String b) {
        if (TextUtils.isEmpty(a)) return b;
        if (TextUtils.isEmpty(b)) return a;
        return "(" + a + ") AND (" + b + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase sql = db.getReadableDatabase();
        Cursor cursor;
        if (matcher.match(uri) == ASSET_QUEUE) {
            // queued assets, in the order they were queued
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(VSdkDb.ASSETS + " JOIN " + VSdkDb.QUEUE + " ON " + VSdkDb.QUEUE + ".parentId = " + VSdkDb.ASSETS + "._id");
            String[] columns = projection != null ? projection : new String[]{VSdkDb.ASSETS + ".*"};
            cursor = qb.query(sql, columns, selection, selectionArgs, null, null,
                    TextUtils.isEmpty(sortOrder) ? VSdkDb.QUEUE + "._id ASC" : sortOrder);
        } else {
            String[] t = target(uri);
            cursor = sql.query(t[0], projection, and(t[1], selection), selectionArgs, null, null, sortOrder);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + target(uri)[0];
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri);
        SQLiteDatabase sql = db.getWritableDatabase();
        long id;
        if (VSdkDb.REGISTRY.equals(t[0]) || VSdkDb.QUEUE.equals(t[0])) {
            id = sql.insertWithOnConflict(t[0], null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            id = sql.insert(t[0], null, values);
        }
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(Uri.parse("content://" + getAuthority() + "/" + uri.getPathSegments().get(0)), id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = target(uri)[0];
        SQLiteDatabase sql = db.getWritableDatabase();
        int count = 0;
        sql.beginTransaction();
        try {
            for (ContentValues v : values) {
                if (sql.insert(table, null, v) >= 0) {
                    count++;
                }
            }
            sql.setTransactionSuccessful();
        } finally {
            sql.endTransaction();
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        int count = db.getWritableDatabase().update(t[0], values, and(t[1], selection), selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        int count = db.getWritableDatabase().delete(t[0], and(t[1], selection), selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
