// Stand-in for the Virtuoso download SDK's Assets: the stored assets of one provider authority
// and the download queue, read through the cursor sources of this package (Assets$1, $6, $7,
// $8, $9 and the named ones below), and the asset manager the client API hands out. New HLS
// assets are parsed with HLSManifestParser and recorded with VirtuosoSegmentedFile.
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.download.DownloaderImpl;
import com.briridor.virtuososdk.hlsm3u8.impl.Playlist;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.m3u8.HlsManifestParser;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsManifest;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsMediaInfo;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsPlaylistInfo;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import unnamed.HlsManifestAdapter;
import unnamed.HlsPlaylistInfoAdapter;

public class Assets implements IAssetManager {

    /** Local broadcast (action prefixed with the authority) sent when the queue gains or loses an asset. */
    public static final String QUEUE_CHANGED = ".virtuoso.intent.action.DOWNLOAD_QUEUE_CHANGED";
    /** Broadcast (local, and to the app's package) sent when an asset is deleted; extras EXTRA_ID, EXTRA_ASSET_ID. */
    public static final String ASSET_DELETED = ".virtuoso.intent.action.ASSET_DELETED";
    /** Local broadcast sent when parsing a new asset's manifest fails; extra EXTRA_URL. */
    public static final String PARSE_ERROR = ".virtuoso.intent.action.ASSET_PARSE_ERROR";
    public static final String EXTRA_ID = "_id";
    public static final String EXTRA_ASSET_ID = "assetId";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_REMOVED = "removed";

    /** contentState of a stored asset. */
    public static final int CONTENT_NORMAL = 0;
    public static final int CONTENT_DELETED = 3;

    final Context context;
    final String authority;

    public Assets(Context context, String authority) {
        this.context = context.getApplicationContext();
        this.authority = authority;
    }

    public static Uri baseUri(String authority) {
        return Uri.parse("content://" + authority);
    }

    public Uri contentUri() {
        return Uri.parse(baseUri(authority) + "/content");
    }

    private ContentResolver resolver() {
        return context.getContentResolver();
    }

    /** A source of asset rows that the SDK's cursor classes extend. */
    public abstract class CursorSource implements IAssetManager.IAssetCursorProvider {
        public abstract Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder);

        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs) {
            return getCursor(projection, selection, selectionArgs, null);
        }

        @Override
        public Cursor getCursor() {
            return getCursor(null, null, null, null);
        }
    }

    /** Assets in one download status, with the caller's selection added. */
    private final class StatusSource extends CursorSource {
        private final int status;

        StatusSource(int status) {
            this.status = status;
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String where = "errorType=" + status + " AND contentState=" + CONTENT_NORMAL;
            if (!TextUtils.isEmpty(selection)) {
                where = where + " AND (" + selection + ")";
            }
            return resolver().query(contentUri(), projection, where, selectionArgs, sortOrder);
        }
    }

    /** Any assets, as the caller selects them. */
    private final class SelectionSource extends CursorSource {
        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return resolver().query(contentUri(), projection, selection, selectionArgs, sortOrder);
        }
    }

    /** The download queue, in the order assets were queued. */
    public final class DownloadQueue extends CursorSource implements IQueue {

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return resolver().query(Uri.parse(contentUri() + "/queue"), projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public int size() {
            Cursor c = getCursor(new String[]{"assets._id"}, null, null, null);
            try {
                return c == null ? 0 : c.getCount();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        void add(IIdentifier asset) {
            ContentValues values = new ContentValues();
            values.put("parentId", asset.getId());
            resolver().insert(Uri.parse(baseUri(authority) + "/queue"), values);
        }

        void remove(int id) {
            resolver().delete(Uri.parse(baseUri(authority) + "/queue"), "parentId=?", new String[]{Integer.toString(id)});
        }

        /** The first queued asset that is neither complete, expired nor past the error limit. */
        public IIdentifier getNextDownload() {
            Cursor c = getCursor(null, "errorType NOT IN (10, 11) AND errorCount < ?",
                    new String[]{Integer.toString(DownloaderImpl.MAX_DOWNLOAD_ERRORS)}, null);
            try {
                if (c != null && c.moveToFirst()) {
                    return new VirtuosoSegmentedFile(c);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return null;
        }

        /** Queued assets that reached the error limit. */
        public int maxErroredCount() {
            Cursor c = getCursor(new String[]{"assets._id"}, "errorCount >= ?",
                    new String[]{Integer.toString(DownloaderImpl.MAX_DOWNLOAD_ERRORS)}, null);
            try {
                return c == null ? 0 : c.getCount();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        /**
         * State of a stored asset for the engine: 0 while it may still download, 1 once it left
         * the queue, 3 once deleted (or gone).
         */
        public int contentstate(int id) {
            Cursor c = resolver().query(ContentUris.withAppendedId(contentUri(), id), new String[]{"contentState"}, null, null, null);
            try {
                if (c == null || !c.moveToFirst()) {
                    return CONTENT_DELETED;
                }
                int state = c.getInt(0);
                if (state != CONTENT_NORMAL) {
                    return state;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            Cursor q = getCursor(new String[]{"assets._id"}, "assets._id=?", new String[]{Integer.toString(id)}, null);
            try {
                return q != null && q.getCount() > 0 ? CONTENT_NORMAL : 1;
            } finally {
                if (q != null) {
                    q.close();
                }
            }
        }

        /** Stores what the downloader changed; a complete or expired asset leaves the queue. */
        public void updateFromDownloader(IEngVAsset asset, boolean notify) {
            resolver().update(ContentUris.withAppendedId(contentUri(), asset.getId()), asset.getContentValues(), null, null);
            int status = asset.getDownloadStatus();
            if (status == 10 || status == 11) {
                remove(asset.getId());
                if (notify) {
                    queueChanged(asset.getId(), true);
                }
            }
        }
    }

    public CursorSource getAll() {
        return new Assets$1(this);
    }

    public CursorSource getDownloaded() {
        return new StatusSource(10);
    }

    public CursorSource getExpired() {
        return new StatusSource(11);
    }

    public DownloadQueue getDownloadQueue() {
        return new DownloadQueue();
    }

    @Override
    public IQueue getQueue() {
        return getDownloadQueue();
    }

    public Cursor getCursor(String[] projection, String selection, String[] selectionArgs) {
        return new SelectionSource().getCursor(projection, selection, selectionArgs);
    }

    private static List<IIdentifier> read(Cursor c) {
        List<IIdentifier> list = new ArrayList<>();
        try {
            while (c != null && c.moveToNext()) {
                if (c.getInt(c.getColumnIndex("contentType")) == 4) {
                    list.add(new VirtuosoSegmentedFile(c));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    private static IIdentifier first(Cursor c) {
        List<IIdentifier> list = read(c);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public IIdentifier get(int id) {
        return first(new Assets$7(this, id).getCursor());
    }

    @Override
    public IIdentifier get(String uuid) {
        return first(new Assets$8(this, uuid).getCursor());
    }

    @Override
    public List<IIdentifier> getByAssetId(String assetId) {
        return read(new Assets$9(this, assetId).getCursor());
    }

    /** Bytes the stored assets take. */
    public double usedBytesStorage() {
        Cursor c = getCursor(new String[]{"SUM(currentSize)"}, null, null);
        try {
            return c != null && c.moveToFirst() ? c.getDouble(0) : 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public void update(IAsset asset) {
        resolver().update(ContentUris.withAppendedId(contentUri(), asset.getId()), ((IEngVAsset) asset).getContentValues(), null, null);
    }

    /** Removes the asset from the queue, its segments, files and record, and tells the engine. */
    @Override
    public void delete(IIdentifier identifier) {
        IIdentifier stored = get(identifier.getId());
        if (stored == null) {
            return;
        }
        IEngVSegmentedFile asset = (IEngVSegmentedFile) stored;
        ContentValues deleted = new ContentValues();
        deleted.put("contentState", CONTENT_DELETED);
        resolver().update(ContentUris.withAppendedId(contentUri(), asset.getId()), deleted, null, null);
        getDownloadQueue().remove(asset.getId());
        asset.removeSegments(resolver());
        if (!TextUtils.isEmpty(asset.getLocalBaseDir())) {
            deleteTree(new File(asset.getLocalBaseDir()));
        }
        resolver().delete(ContentUris.withAppendedId(contentUri(), asset.getId()), null, null);
        Intent intent = new Intent(authority + ASSET_DELETED);
        intent.putExtra(EXTRA_ID, asset.getId());
        intent.putExtra(EXTRA_ASSET_ID, asset.getAssetId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        context.sendBroadcast(new Intent(intent).setPackage(context.getPackageName()));
        queueChanged(asset.getId(), true);
    }

    /** Deletes every stored asset. */
    public void deleteAll() {
        for (IIdentifier asset : read(new Assets$6(this).getCursor())) {
            delete(asset);
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        f.delete();
    }

    void queueChanged(int id, boolean removed) {
        Intent intent = new Intent(authority + QUEUE_CHANGED);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_REMOVED, removed);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void createHLSSegmentedAssetAsync(ISegmentedAssetFromParserObserver observer, URL url, int maxBitrate,
            String assetId, String metadata, boolean downloadEncryptionKeys, boolean addToQueue,
            IQueue.IQueuedAssetPermissionObserver permissionObserver) {
        new HlsAssetBuilder(observer, url, maxBitrate, assetId, metadata, downloadEncryptionKeys, addToQueue, permissionObserver).start();
    }

    /**
     * Builds an HLS asset: parses the master playlist, picks the variant within the bit rate,
     * records the renditions and then the variant's segments, lets the app rewrite segment URLs,
     * and queues the asset. Parser callbacks arrive on the main thread, one parse at a time.
     */
    private final class HlsAssetBuilder implements HlsManifestParser.M3u8ParserObserver {
        private final ISegmentedAssetFromParserObserver observer;
        private final URL url;
        private final int maxBitrate;
        private final String assetId;
        private final String metadata;
        private final boolean downloadEncryptionKeys;
        private final boolean addToQueue;
        private final IQueue.IQueuedAssetPermissionObserver permissionObserver;
        private final LinkedList<Object[]> pending = new LinkedList<>();
        private VirtuosoSegmentedFile asset;
        private int bitrate;
        private String codecs;

        HlsAssetBuilder(ISegmentedAssetFromParserObserver observer, URL url, int maxBitrate, String assetId, String metadata,
                boolean downloadEncryptionKeys, boolean addToQueue, IQueue.IQueuedAssetPermissionObserver permissionObserver) {
            this.observer = observer;
            this.url = url;
            this.maxBitrate = maxBitrate;
            this.assetId = assetId;
            this.metadata = metadata;
            this.downloadEncryptionKeys = downloadEncryptionKeys;
            this.addToQueue = addToQueue;
            this.permissionObserver = permissionObserver;
        }

        void start() {
            HLSManifestParser.parseTask(url, this, 2, "", null);
        }

        private void create(String playlistType, String version) {
            asset = VirtuosoSegmentedFile.newHlsFile(assetId, metadata, downloadEncryptionKeys, playlistType, version);
            asset.assetUrl = url.toString();
            asset.setClientProviderAuth(authority);
            String root = new RegistryInstance(resolver(), authority).GetRegistryBaseDestinationPath(context);
            asset.setLocalBaseDir(VirtuosoContentBox.buildLocalBaseDir(asset, resolver(), root, context));
            Uri row = resolver().insert(contentUri(), asset.getContentValues());
            asset.setId((int) ContentUris.parseId(row));
        }

        @Override
        public void onPlaylistParseComplete(IHlsMediaInfo[] media, IHlsPlaylistInfo[] playlists, Playlist playlist) {
            IHlsPlaylistInfo chosen = null;
            IHlsPlaylistInfo lowest = null;
            for (IHlsPlaylistInfo p : playlists) {
                if (p.getBandWidth() <= maxBitrate && (chosen == null || p.getBandWidth() > chosen.getBandWidth())) {
                    chosen = p;
                }
                if (lowest == null || p.getBandWidth() < lowest.getBandWidth()) {
                    lowest = p;
                }
            }
            if (chosen == null) {
                chosen = lowest;
            }
            bitrate = chosen.getBandWidth();
            codecs = chosen.getCodecs();
            create(playlist.getType(), playlist.getVersion());
            for (IHlsMediaInfo m : media) {
                String group = m.getManifestType() == 3 ? ((HlsPlaylistInfoAdapter) chosen).getAudioGroup()
                        : ((HlsPlaylistInfoAdapter) chosen).getSubtitleGroup();
                if (group != null && group.equals(m.getGroupID())) {
                    pending.add(new Object[]{m.getURI() == null ? null : toUrl(m.getURI().toString()), m.getManifestType(), m.getSubFolder(), m});
                }
            }
            // the variant goes last, so the asset keeps the video playlist's figures
            pending.add(new Object[]{toUrl(chosen.getURI().toString()), 2, "", chosen});
            next();
        }

        private URL toUrl(String s) {
            try {
                return new URL(s);
            } catch (Exception e) {
                return null;
            }
        }

        private void next() {
            if (pending.isEmpty()) {
                finish();
                return;
            }
            Object[] job = pending.removeFirst();
            try {
                HLSManifestParser.parseTask((URL) job[0], this, (Integer) job[1], (String) job[2], job[3]);
            } catch (NullPointerException e) {
                next();
            }
        }

        @Override
        public void onManifestDownloadComplete(String url, String rawManifest) {
            CnCLogger.Log.d("downloaded manifest " + url);
        }

        @Override
        public void onManifestParseComplete(IHlsManifest manifest) {
            if (asset == null) {
                // a media playlist given directly
                create(((HlsManifestAdapter) manifest).getPlaylistType(), manifest.getVersion());
            }
            asset.populate(manifest, bitrate, codecs);
            next();
        }

        @Override
        public void onError(int code, String message) {
            CnCLogger.Log.e("parsing " + url + " failed (" + code + "): " + message);
            if (asset != null) {
                delete(asset);
            }
            Intent intent = new Intent(authority + PARSE_ERROR);
            intent.putExtra(EXTRA_URL, url == null ? null : url.toString());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            if (permissionObserver != null) {
                permissionObserver.onQueuedWithAssetPermission(false, false, null, code);
            }
        }

        private void finish() {
            for (ISegment segment : asset.getSegments(context)) {
                String remote = observer.didParseSegment(segment);
                if (remote != null && !remote.equals(segment.getRemotePath())) {
                    ((VirtuosoSegmentedFile.SegmentRecord) segment).setRemotePath(remote);
                    asset.updateSegment(context, segment);
                }
            }
            asset.setDownloadStatus(1);
            asset.setPending(true);
            observer.willAddToQueue(asset);
            update(asset);
            int permission = new PermissionManager().canDownload(context, authority, true, asset.getEndWindow());
            boolean permitted = permission == PermissionManager.Permission.ACCESS_ALLOWED;
            boolean queued = addToQueue && permitted;
            if (queued) {
                getDownloadQueue().add(asset);
                queueChanged(asset.getId(), false);
            }
            observer.complete(asset, 0, queued);
            if (permissionObserver != null) {
                permissionObserver.onQueuedWithAssetPermission(queued, permitted, asset, permitted ? 0 : permission);
            }
        }
    }
}
