// Stand-in for the Virtuoso download SDK's database helper VSdkDb: the SQLite schema behind the
// SDK's content provider. Cursors come from CountingCursorFactory, so every one is counted.
package com.briridor.virtuososdk.database.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import unnamed.CountingCursorFactory;

public class VSdkDb extends SQLiteOpenHelper {

    public static final String ASSETS = "assets";
    public static final String SEGMENTS = "segments";
    public static final String ROOT_MANIFEST = "root_manifest";
    public static final String REGISTRY = "registry";
    public static final String EVENTS = "events";
    public static final String QUEUE = "queue";

    private static VSdkDb helper;

    private volatile boolean closeRequested;

    private VSdkDb(Context context, String name) {
        super(context, name, new CountingCursorFactory(), 1);
    }

    /** Opens the database of a provider that starts; the last one opened is the current helper. */
    public static synchronized VSdkDb open(Context context, String authority) {
        helper = new VSdkDb(context, authority + ".virtuoso.db");
        return helper;
    }

    public static synchronized VSdkDb getHelper() {
        return helper;
    }

    /** Set when the last open cursor closes, cleared when one opens. */
    public void setCloseRequested(boolean requested) {
        closeRequested = requested;
    }

    /** Closes the database once no cursor on it is open. */
    public synchronized boolean closeIfRequested() {
        if (closeRequested) {
            close();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + ASSETS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, assetId TEXT, uuid TEXT UNIQUE,"
                + " description TEXT, assetUrl TEXT, errorType INTEGER DEFAULT 0, filePath TEXT, pending INTEGER DEFAULT 0,"
                + " completeTime INTEGER DEFAULT 0, clientAuthority TEXT, hlsVersion TEXT, playlistType TEXT,"
                + " hlsFragmentCount INTEGER DEFAULT 0, hlsVideoFragmentCount INTEGER DEFAULT 0, hlsRetryCount INTEGER DEFAULT 0,"
                + " hlsFragmentCompletedCount INTEGER DEFAULT 0, hlsVideoFragmentCompletedCount INTEGER DEFAULT 0,"
                + " bitrate INTEGER DEFAULT 0, audio_bitrate INTEGER DEFAULT 0, targetDuration INTEGER DEFAULT 0,"
                + " durationSeconds INTEGER DEFAULT -1, manifest_string TEXT, hlsdownloadEncryptionKeys INTEGER DEFAULT 0,"
                + " contentState INTEGER DEFAULT 0, errorCount INTEGER DEFAULT 0, startWindow INTEGER DEFAULT 0,"
                + " endWindow INTEGER DEFAULT 9223372036854775807, eap INTEGER DEFAULT -1, ead INTEGER DEFAULT -1,"
                + " firstPlayTime INTEGER DEFAULT 0, customHeaders TEXT, httpStatusCode INTEGER DEFAULT 0, feedUuid TEXT,"
                + " autoCreated INTEGER DEFAULT 0, subscribed INTEGER DEFAULT 0, hlsCodecs TEXT, width INTEGER DEFAULT -1,"
                + " height INTEGER DEFAULT -1, segmentErrorCount INTEGER DEFAULT 0, downloadPermissionCode INTEGER DEFAULT -1,"
                + " assetDownloadLimit INTEGER DEFAULT -1, protected INTEGER DEFAULT 0, unsupportedProtection INTEGER DEFAULT 0,"
                + " protectionUuid TEXT, hasAllLicenses INTEGER DEFAULT 0, downloadPermissionResponse TEXT,"
                + " activePercentOfDownloads INTEGER DEFAULT 0, subContentType INTEGER DEFAULT 0, contentType INTEGER DEFAULT 4,"
                + " playlist TEXT, currentSize REAL DEFAULT 0, expectedSize REAL DEFAULT 0, contentLength REAL DEFAULT -1,"
                + " mimeType TEXT)");
        db.execSQL("CREATE TABLE " + SEGMENTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, parentUuid TEXT, assetUrl TEXT,"
                + " filePath TEXT, completeTime INTEGER DEFAULT -1, currentSize REAL DEFAULT 0, expectedSize REAL DEFAULT -1,"
                + " contentLength REAL DEFAULT -1, errorType INTEGER DEFAULT 1, pending INTEGER DEFAULT 1,"
                + " duration INTEGER DEFAULT 0, enc_fragment INTEGER DEFAULT 0, enc_data TEXT, enc_method TEXT,"
                + " customHeaders TEXT, httpStatusCode INTEGER DEFAULT 0, isRaw INTEGER DEFAULT 0, rawTag TEXT, rawData TEXT,"
                + " fileType INTEGER DEFAULT 2, fileSubtype TEXT, mimeType TEXT, rawAttribs TEXT, rawParent INTEGER DEFAULT 0,"
                + " rawId INTEGER DEFAULT 0, lastPercentContribution INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX segments_parent ON " + SEGMENTS + " (parentUuid)");
        db.execSQL("CREATE TABLE " + ROOT_MANIFEST + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, line TEXT,"
                + " lang TEXT, sub_folder TEXT, type INTEGER DEFAULT 2)");
        db.execSQL("CREATE TABLE " + REGISTRY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, value TEXT)");
        db.execSQL("CREATE TABLE " + EVENTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, assetId TEXT,"
                + " assetDbId INTEGER DEFAULT 0, network TEXT, data TEXT, numericData INTEGER DEFAULT 0, timestamp INTEGER)");
        db.execSQL("CREATE TABLE " + QUEUE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, parentId INTEGER UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
