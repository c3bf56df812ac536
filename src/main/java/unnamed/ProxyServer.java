/*
 * Runs a local HTTP server for media playback as an okhttp mockwebserver Dispatcher. Each GET is
 * routed by its decoded path and file name: debug HTML pages under /ext/, a fixed cross-domain
 * policy, smooth-streaming manifests, HLS master and media playlists, DASH MPD documents, stored
 * segments served with Range support, and encryption keys. Building a manifest or playlist sets
 * the static activeFile and fills segmentsByPath; the segment and key branches read both later, so
 * a playlist request for an asset must come before requests for its segments. A segment that is
 * known but not yet on disk is fetched from its remote URL, stored, recorded on the segment and
 * then served. Keys are stored AES-encrypted under a key derived from registry values and are
 * decrypted again when they are served.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.RootManifest;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.RangeHeader;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileLock;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Headers;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;
import okio.Okio;

/**
 * Because this is a Dispatcher, the mock web server calls dispatch for each incoming request.
 * Host, port, context and the localhost toggle are kept per instance. The segment lookup state
 * (segmentsByPath, typedSegmentIds, activeFile, reportedAssets) is static, so every instance in
 * the process shares it.
 */
public class ProxyServer extends Dispatcher {

    /**
     * Zero until setPort is called. handleRequest always builds its URL prefix from host and port,
     * so both setters must run before the first request.
     */
    private int port = 0;
    private InetAddress host = null;
    /**
     * Maps request paths to segments. Keys can be full internal file paths, bare file names with
     * any text up to the first '-' removed, or the folder path joined to such a name. The map is
     * cleared whenever a different asset's manifest is built. It is a concurrent map because it is
     * static and is written while playlists are built and read while segments are served.
     */
    private static Map<String, ISegment> segmentsByPath = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Ids of the segments whose type is 2, collected each time a manifest or playlist is built.
     * The list is cleared together with segmentsByPath.
     */
    private static List<Integer> typedSegmentIds = java.util.Collections.synchronizedList(new LinkedList<Integer>());
    /**
     * The asset whose manifest or playlist was built most recently. The segment, event and key
     * branches dereference it, so those branches depend on an earlier manifest request.
     */
    private static IEngVSegmentedFile activeFile = null;
    /**
     * Holds "assetId:id" keys for which a playback_initiated event has already been saved, so each
     * asset reports it at most once per process. Access is synchronized on the map itself.
     */
    private static Map<String,Boolean> reportedAssets = new HashMap<>();
    Context context;
    ContentResolver contentResolver = null;
    /**
     * Switched by the /ext/toggle_emulator page. When true, every URL written into pages and
     * playlists starts with the fixed loopback prefix instead of host:port.
     */
    private boolean useLocalhost = false;

    /**
     * The proxy base URL is published only once both host and port are known. Because setHost
     * checks the port and setPort checks the host, the two setters can be called in either order.
     */
    public void setHost(InetAddress host) {
        this.host = host;
        // update the proxy url if the port is also set
        if (this.port > 0) {
            CommonUtil.setProxy("http://" + this.host.getHostAddress() + ":" + this.port + "/");
        }
    }

    /**
     * The context must be set before requests arrive. The manifest branches answer 500 while
     * contentResolver is null, and many other branches use context directly.
     */
    public void setContext(Context c) {
        this.context = c;
        this.contentResolver = c.getContentResolver();
    }

    public void setPort(int port) {
        this.port = port;
        // update the proxy url if the host is also set
        if (this.host != null) {
            CommonUtil.setProxy("http://" + this.host.getHostAddress() + ":" + this.port + "/");
        }
    }

    /**
     * The branch order matters. Non-GET requests get 501. /ext/ requests get HTML. Then, in order:
     * cross-domain policy, smooth Manifest, absent files (segment download or master playlist
     * generation), forbidden files, an existing master playlist, stored segments and keys, MPD
     * generation, and finally HLS media playlist generation for the remaining .m3u8 names.
     */
    private MockResponse handleRequest(RecordedRequest request) {
        String urlPrefix = "http://" + this.host.getHostAddress() + ":" + port;
        if (useLocalhost) {
            urlPrefix = "http://127.0.0.1:5000";
        }

        CnCLogger.Log.d("Handling Request");
        MockResponse response = new MockResponse();

        // Deny all but GET requests
        if (!request.getMethod().toUpperCase(Locale.ENGLISH).equals("GET")) {
            return new MockResponse().setStatus("HTTP/1.1 501 Not Implemented");
        }

        String uri = request.getPath();
        
        Uri rUri = null;
        // The whole request target, query included, is decoded before parsing. This turns the
        // URL-encoded references written into master playlists back into plain paths and query
        // parameters. URLDecoder also turns '+' back into a space.
        try {
            rUri = Uri.parse(URLDecoder.decode(uri, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // should not get here
            rUri = Uri.parse(URLDecoder.decode(uri));
        }
        String localPath = rUri.getPath();
        rUri.getQuery();
        CnCLogger.Log.d("THEPROXYREQUEST INT received request: " + uri);
        Headers headers = request.getHeaders();
        CnCLogger.Log.d("THEPROXYREQUEST INT HEADERS: " + headers.toString());

        File file = null;

        // use this to link directly to the cache location for segment and
        // other files, uri is /ext/(uuid) path
        boolean isWebRequest = localPath.startsWith("/ext/");
        // The request path is used directly as an absolute device path. A request for
        // /data/x/seg.ts therefore maps to the file /data/x/seg.ts.
        file = new File(localPath);

        String fname = file.getName();
        String fname_lower = fname.toLowerCase();
        String fullFilePath_lower = file.getAbsolutePath().toLowerCase();
        String authority = CommonUtil.getAuthority(context);
        
        // browser pages, only served for the reference app
        if (isWebRequest) {
            // Pages are built only when the configured authority equals this one value. Any other
            // authority gets a 404 with an empty body.
            if (authority.equals("com.briridor.virtuososdk.provider.reference")) {
                StringBuilder sb = new StringBuilder();
                sb.append("<!DOCTYPE html>");
                sb.append("<html><body>");

                if (fname.equalsIgnoreCase("list")) {
                    Assets assets = new Assets(context, authority);
                    Cursor c = null;

                    try {
                        // get assets that are ready for on demand viewing
                        c = assets.getDownloaded().getCursor(new String[]{"uuid", "playlist", "description", "assetId"}, "contentType=?", new String[]{"4"});

                        if (c != null) {
                            int colIndx = c.getColumnIndex("playlist");
                            int descIndx = c.getColumnIndex("description");
                            int uuidIndx = c.getColumnIndex("uuid");
                            int assetIdIndx = c.getColumnIndex("assetId");
                            while (c.moveToNext()) {
                                String path = c.getString(colIndx);
                                // HLS assets link to /ext/<uuid>. That request reaches the final
                                // else below, which renders a video element for the asset.
                                if (path.contains(".m3u8")) {
                                    sb.append("<a href=\"");
                                    sb.append(urlPrefix);
                                    sb.append("/ext/");
                                    sb.append(c.getString(uuidIndx));
                                    sb.append("\">");
                                    sb.append(c.getString(descIndx) + " - " + c.getString(assetIdIndx));
                                    sb.append("</a>");
                                    sb.append("<br />");   
                                } else {
                                    // other assets are linked through the hosted smooth streaming player
                                    sb.append("<a href=\"http://amsplayer.azurewebsites.net/?player=silverlight&format=smooth&url=");
                                    sb.append(urlPrefix);
                                    path = path.replace(CommonUtil.getProxy(), "");
                                    if (!path.startsWith("/")) {
                                        sb.append("/");
                                    }
                                    sb.append(path);
                                    sb.append("\">");
                                    sb.append(c.getString(descIndx) + " - " + c.getString(assetIdIndx));
                                    sb.append("</a>");
                                    sb.append("<br />");
                                }
                            }
                        }
                    } catch(Exception e) {
                        CnCLogger.Log.e("problem reading downloaded assets for list", e);
                    }finally {
                        if (c != null && !c.isClosed()) {
                            c.close();
                        }
                    }
                }
                else if ( fname.equalsIgnoreCase("toggle_emulator")) {
                    // The toggle lives on this instance and stays in effect for every later
                    // request until the page is visited again.
                    useLocalhost = !useLocalhost;
                    sb.append("Proxy Server using localhost urls = ");
                    sb.append(useLocalhost);
                }
                else if ( fname.equalsIgnoreCase("db_file")) {
                    // query for File url
                    sb = appendQueryTable(sb, com.briridor.virtuososdk.database.impl.provider.File.FileColumns.CONTENT_URI(authority),rUri);
                }
                else if (fname.equalsIgnoreCase("db_root")) {
                    // query for Root
                    sb = appendQueryTable(sb, RootManifest.RootManifestColumns.CONTENT_URI(authority),rUri);
                }
                else if (fname.equalsIgnoreCase("db_frag")) {
                    // query for fragments
                    sb = appendQueryTable(sb, FileSegment.SegmentColumns.CONTENT_URI(authority),rUri);
                }
                else {
                    // retrieve player and check hls files
                    Assets assets = new Assets(context, authority);
                    // The last path element is used as the asset key, so /ext/<uuid> renders a
                    // player for that asset.
                    IEngVSegmentedFile segmentedFile = (IEngVSegmentedFile)assets.get(fname);
                    int h = 480, w = 640;
                    w = segmentedFile.getWidth();
                    h = segmentedFile.getHeight();
                    // A width of -1 resets both dimensions to 640x480. Any other width is kept
                    // together with the height that was read.
                    if (w == -1) {
                        // default video resolution
                        w = 640;
                        h = 480;
                    }

                    // try to retrieve the the video playback url
                    String path = null;
                    try {
                        // Any failure while reading the playlist leaves path null, and the page is
                        // then sent without a video element.
                        path = segmentedFile.getPlaylist().getPath();
                    } catch (Exception e) {
                        // nothing to do here
                    }

                    // arrived with a valid playback url
                    if (path != null) {
                        sb.append("<video id=\"video\" width=\"" + w + "\" height=\"" + h + "\" autoplay controls>");
                        // play back through the local proxy server
                        sb.append("<source src=\"");
                        sb.append(urlPrefix);
                        sb.append(path);
                        sb.append("\" ");
                        sb.append("type=\"application/x-mpegURL\" />");
                        sb.append("</video>");
                    }

                }
                sb.append("</body></html>");
                // Every page is sent with status 200 and type text/html, including the list page
                // when the asset query failed.
                response.setStatus("HTTP/1.1 200 OK").addHeader("content-type", "text/html").setBody(sb.toString());
            } else {
                response.setStatus("HTTP/1.1 404 NOT FOUND");
                CnCLogger.Log.e("Cannot use external browser unless through reference app.");
            }

            return response;
        }

        // The .m3u8 and .mpd checks are case-sensitive. The manifest and crossdomain.xml names are
        // compared in lower case.
        boolean isHLSfile = fname.endsWith(".m3u8");
        boolean isManifest = fname_lower.equals("manifest");
        boolean isCrossDomain = fname_lower.equals("crossdomain.xml");
        boolean isMpd = fname.endsWith(".mpd");

        boolean allowCachedAuth = false;

        if (isHLSfile) {
            // Only a file named playlist.m3u8, in any case, counts as a master playlist that may
            // be generated when it is absent. Other .m3u8 names are media playlists built in the
            // last branch.
            allowCachedAuth = fname.equalsIgnoreCase("playlist.m3u8");
        }

        // finds any fragments that internal requests are looking for
        boolean isProgressiveHSS = (fullFilePath_lower.contains("/qualitylevels(") && fullFilePath_lower.contains("/fragments(") && fullFilePath_lower.contains(".ism"));
        if (isProgressiveHSS) {
            // drop the path between the storage root and the authority for hss fragments
            String path = file.getAbsolutePath();
            // The path is kept up to the first occurrence of the authority, and the file name is
            // appended. For example, "/d/com.a/x.ism/QualityLevels(1)/Fragments(video=0)" with
            // authority "com.a" becomes "/d/Fragments(video=0)".
            String shortenedPath = path.substring(0, path.indexOf(authority));
            String pathToFile = shortenedPath + fname;
            CnCLogger.Log.d("hss fragment path: " + pathToFile);
            file = new File(pathToFile);
        }

        // File.length returns 0 for absent files as well as empty ones, so this also covers
        // segments not yet downloaded. The map is tried by request path, then by bare name, then
        // by absolute path. The first hit replaces file with that segment's stored path.
        if (file.length() == 0) {
            // file zero for some other, perhaps applicable, reason
            // have a look in the segments map to see if we have a better path
            ISegment requested = segmentsByPath.get(localPath);
            if (requested == null) {
                requested = segmentsByPath.get(fname);
            }
            if (requested == null) {
                requested = segmentsByPath.get(file.getAbsolutePath());
            }

            if (requested != null) {
                file = new File(requested.getFilePath());
            }
        }

        CnCLogger.Log.d("requesting file " + file.getName());

        // The same fixed policy document is returned whatever is stored on the device.
        if (isCrossDomain) {
            response.setStatus("HTTP/1.1 200 OK").addHeader("content-type", "text/html").setBody("<?xml version=\"1.0\" ?><cross-domain-policy><site-control permitted-cross-domain-policies=\"master-only\"/><allow-access-from domain=\"*\"/><allow-http-request-headers-from domain=\"*\" headers=\"*\"/></cross-domain-policy>");
        } else if (isManifest) {

            // serve the playback manifest of the smooth streaming asset
            if (contentResolver == null) {
                response.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
                return response;
            }

            // The expected layout is .../<authority>/<uuid>.ism/Manifest. The parent folder name
            // without ".ism" is the asset uuid, and the grandparent name is the authority. For
            // example, "/s/com.a/abc.ism/Manifest" gives uuid "abc" and authority "com.a".
            File parent = file.getParentFile();
            if (parent == null) {
                response.setStatus("HTTP/1.1 404 NOT FOUND");
                CnCLogger.Log.e("Parent for File " + file.getPath() + " not found");
                return response;
            } else {
                // get grandparent for authority
                String assetUuidAuthorityLookup = parent.getName();
                String authorityLookup = parent.getParentFile().getName();

                assetUuidAuthorityLookup = assetUuidAuthorityLookup.substring(0, assetUuidAuthorityLookup.lastIndexOf(".ism"));

                PermissionManager pm = new PermissionManager();
                // Playback goes ahead only when canPlay returns exactly 1. Every other value gets
                // 403.
                if (pm.canPlay(context, authorityLookup, assetUuidAuthorityLookup) != 1) {
                    response.setStatus("HTTP/1.1 403 FORBIDDEN");
                    return response;
                }

                Assets assets = new Assets(context, authorityLookup);
                IIdentifier lookedUp = assets.get(assetUuidAuthorityLookup);
                // Only identifiers of type 4 are served. The match becomes the active file, and
                // the static maps are rebuilt from its segments.
                if (lookedUp != null && lookedUp.getType() == 4) {
                    // Here we set up our file structure if we succeed in finding a parent
                    activeFile = (IEngVSegmentedFile)lookedUp;
                    segmentsByPath.clear();
                    typedSegmentIds.clear();

                    List<ISegment> segs = activeFile.getAllSegments(context);
                    for (ISegment s : segs) {
                        IEngVirtuosoFileSegment vs = (IEngVirtuosoFileSegment) s;
                        // map the segment local name to the full path for preservation
                        String segPath = getSegmentPath(vs);
                        // For example, the internal path "/s/q/12-seg.ts" gives base "/s/q/" and
                        // name "seg.ts", because everything up to the first '-' is dropped. Both
                        // "/s/q/seg.ts" and "seg.ts" then map to the segment. Two segments with
                        // the same stripped name in different folders share the bare key, and the
                        // later one wins.
                        final String baseName = segPath.substring(0, segPath.lastIndexOf("/") + 1);
                        String plainSegPath = segPath.substring(segPath.lastIndexOf("/") + 1);
                        if (plainSegPath.contains("-")) {
                            plainSegPath = plainSegPath.substring(plainSegPath.indexOf("-") + 1);
                        }
                        segmentsByPath.put(baseName + plainSegPath, vs);
                        segmentsByPath.put(plainSegPath, vs);

                        if (vs.getType() == 2) {
                            typedSegmentIds.add(s.getId());
                        }
                    }

                    // The stored playback manifest string is sent as it is, with no content-type
                    // header.
                    String manifest = activeFile.getPlaybackManifest();
                    response.setStatus("HTTP/1.1 200 OK").setBody(manifest);
                } else {
                    response.setStatus("HTTP/1.1 404 NOT FOUND");
                    CnCLogger.Log.e("Parent HLS for File " + file.getPath() + " not found");
                    return response;
                }
            }
        } else if (!file.exists() && ( (!isHLSfile && !isMpd) || allowCachedAuth)) {
            // the hls or mpd authority file may not exist, provide an alternate hls url to play
            if (allowCachedAuth) {
                File parent = file.getParentFile();
                if (parent == null) {
                    response.setStatus("HTTP/1.1 404 NOT FOUND");
                    CnCLogger.Log.e("Parent auth for File " + file.getPath() + " not found");
                    return response;
                } else {
                    // this handles a fragmented file hls playback url request
                    // get grandparent for authority
                    String assetUuidAuthorityLookup = parent.getName();

                    File authGrandParent = parent.getParentFile();
                    if ( authGrandParent == null) {
                        response.setStatus("HTTP/1.1 404 NOT FOUND");
                        CnCLogger.Log.e("Parent for File auth " + file.getPath() + " not found");
                        return response;
                    } else {
                        String gparentName = authGrandParent.getName();

                        PermissionManager pm = new PermissionManager();
                        if (pm.canPlay(context, assetUuidAuthorityLookup, gparentName) != 1) {
                            response.setStatus("HTTP/1.1 403 FORBIDDEN");
                            return response;
                        }

                        // find bitrate and hlsCodecs to create manifest with
                        long bitrate = Long.MAX_VALUE;
                        String hlsCodecs = null;

                        Assets assets = new Assets(context, assetUuidAuthorityLookup);
                        Cursor c = null;

                        // need to get some specific data about the child record
                        // this is why we are looking up the parent still and not just the child.
                        try {
                            // The columns are read by position, so index 0 is bitrate and index 1
                            // is hlsCodecs, as in the projection.
                            c = assets.getCursor(new String[]{"bitrate", "hlsCodecs"}, "uuid=?", new String[]{gparentName});
                            if (c != null) {
                                if (c.moveToFirst()) {
                                    long br = c.getLong(0);
                                    if ( br > 0) {
                                        bitrate = br;
                                    }
                                    hlsCodecs = c.getString(1);
                                }
                            }
                        } catch (Exception ex) {
                            CnCLogger.Log.e("problem retrieving asset", ex);
                        } finally {
                            if (c != null && !c.isClosed()) {
                                c.close();
                            }
                        }

                        IIdentifier lookedUp = assets.get(gparentName);
                        // lookup the basePath, ensure it begins and ends with /
                        String basePath = authGrandParent.getPath();
                        if (!basePath.startsWith("/")) {
                            urlPrefix +="/";
                        }
                        if (!basePath.endsWith("/")) {
                            basePath += "/";
                        }

                        
                        String remoteManifest = null;
                        if (lookedUp != null && lookedUp instanceof IEngVSegmentedFile) {
                            String mPath = ((ISegmentedAsset)lookedUp).getLocalBaseDir()+"generated_manifest";
                            remoteManifest = readFileText(mPath);
                            if (remoteManifest != null) {
                                remoteManifest = remoteManifest.replace("##REPLACE_WTIH_LOCALHOST_PATH##", urlPrefix + basePath + assetUuidAuthorityLookup);
                                remoteManifest += "\r\n";
                            }
                        }

                        // Without a usable generated file, the master playlist is rebuilt from the
                        // root manifest rows, which are read with type in descending order.
                        if (remoteManifest == null || remoteManifest.length() == 0) {
                            // build the master playlist from the root manifest records
                            StringBuilder sb = new StringBuilder();
                            c = null;
                            try {
                                c = context.getContentResolver().query(RootManifest.RootManifestColumns.CONTENT_URI(assetUuidAuthorityLookup), new String[]{"line", "lang", "type", "sub_folder"}, "uuid=?", new String[]{gparentName}, "type DESC");
                                if (c != null) {
                                    if (c.getCount() > 0) {
                                        sb.append("#EXTM3U");
                                        sb.append("\r\n");

                                        while (c.moveToNext()) {
                                            String lang = c.getString(0);
                                            // In media lines, URI_TAG becomes a URL-encoded
                                            // relative reference. For example, sub "audio", type
                                            // 3, lang "en" and authority folder "com.a" give
                                            // "audio/com.a.m3u8?type=3&lang=en&sub=audio". After
                                            // decoding, the last branch reads type and sub from
                                            // that reference.
                                            if (lang.startsWith("#EXT-X-MEDIA:")) {
                                                String l = c.getString(1);
                                                if (l == null) {
                                                    l = "";
                                                }
                                                String subFolder = c.getString(3);
                                                if (subFolder == null) {
                                                    subFolder = "";
                                                }
                                                String sf = subFolder;
                                                if (!sf.endsWith("/")) {
                                                    sf = sf + "/";
                                                }
                                                sf = sf + assetUuidAuthorityLookup + ".m3u8";
                                                sf = sf + "?type=" + c.getInt(2) + "&lang=" + l + "&sub=" + subFolder;

                                                // update the lang tag with the local server url
                                                lang = lang.replace("URI_TAG", URLEncoder.encode(sf, "UTF-8"));
                                            }

                                            sb.append(lang);
                                            sb.append("\r\n");

                                            if (lang.startsWith("#EXT-X-STREAM-INF:")) {
                                                sb.append(urlPrefix);
                                                sb.append(basePath);
                                                sb.append(assetUuidAuthorityLookup + ".m3u8?type=" + c.getInt(2));
                                                sb.append("\r\n");
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                CnCLogger.Log.e("problem retrieving root cursor", ex);
                            } finally {
                                if (c != null && !c.isClosed()) {
                                    c.close();
                                }
                            }

                            // When no rows were found, or the query failed before anything was
                            // written, the result is a single-variant playlist. It holds the
                            // bitrate, the codecs when known, and a URL without a type parameter,
                            // which the media-playlist branch then treats as type 2.
                            if (sb.length() == 0) {
                                // rebuild manifest omitting resolution info because generated manifest does not exist
                                sb.append("#EXTM3U");
                                sb.append("\r\n");
                                sb.append("#EXT-X-STREAM-INF:");
                                // only one rendition, resolution info is omitted
                                sb.append("PROGRAM-ID=1");
                                sb.append(",");
                                sb.append("BANDWIDTH=");
                                sb.append(bitrate);

                                if (!TextUtils.isEmpty(hlsCodecs)) {
                                    sb.append(",");
                                    sb.append("CODECS=");
                                    sb.append(hlsCodecs);
                                }

                                sb.append("\r\n");
                                sb.append(urlPrefix);
                                sb.append(basePath);
                                sb.append(assetUuidAuthorityLookup + ".m3u8");
                            }
                            // A closing CRLF is appended in both cases, whether rows were found or
                            // the fallback was built.
                            sb.append("\r\n");
                            remoteManifest = sb.toString();
                        }

                        response.setStatus("HTTP/1.1 200 OK");
                        response.setBody(remoteManifest).addHeader("content-type", "application/x-mpegURL");
                    }
                }
            } else if (!segmentsByPath.containsKey(localPath) && !segmentsByPath.containsKey(fname)
                    && !segmentsByPath.containsKey(file.getAbsolutePath())) {
                CnCLogger.Log.d("NOT IN MAP");
                response.setStatus("HTTP/1.1 404 NOT FOUND");
                CnCLogger.Log.e("File " + file.getPath() + " not found");
            } else {
                // the segment is known but not stored yet: fetch it from its remote url, store and serve it
                ISegment requested = segmentsByPath.get(localPath);
                if (requested == null) {
                    requested = segmentsByPath.get(fname);
                }
                if (requested == null) {
                    requested = segmentsByPath.get(file.getAbsolutePath());
                }

                // When the active file has download status 10 and this non-key segment does not,
                // the configured segment error code is returned without any fetch.
                if (activeFile.getDownloadStatus() == 10 && (!fname.endsWith(".key") && requested.getDownloadStatus() != 10)) {
                    int segmentErrorHttpCode = Settings.getInstance(context, authority).getSegmentErrorHttpCode();
                    CnCLogger.Log.d("Complete with errored segment returning " + segmentErrorHttpCode);
                    response.setResponseCode(segmentErrorHttpCode);
                } else {
                    Buffer buffer = new Buffer();
                    FileLock lock = null;
                    InputStream is = null;
                    FileOutputStream fos = null;
                    try {
                        // Opening the stream creates or truncates the file before the remote fetch
                        // starts. The channel lock is held while the data is written.
                        fos = new FileOutputStream(file);
                        lock = fos.getChannel().lock();

                        URLConnection connection = CommonUtil.Parser.getConnection(new URL(requested.getRemotePath()));
                        CnCLogger.Log.d("Returning remote data with length " + connection.getContentLength() + " from URL " + requested.getRemotePath() + ".");
                        // An unknown remote length (-1) gives a 404 without storing anything. The
                        // file opened above is left empty.
                        if (connection.getContentLength() != -1) {
                            response.setStatus("HTTP/1.1 200 OK");
                            is = connection.getInputStream();
                            int contentLength = connection.getContentLength();
                            int total = 0;
                            boolean success = false;

                            if (!fname.endsWith(".key")) {
                                try {
                                    // The data is copied in chunks of up to 1 MiB until the end of
                                    // the stream. A read failure is swallowed here, success stays
                                    // false, and the cleanup still runs.
                                    byte[] readBuffer = new byte[1048576];
                                    int read = is.read(readBuffer);
                                    while (read != -1) {
                                        total += read;
                                        fos.write(readBuffer, 0, read);
                                        read = is.read(readBuffer);
                                    }
                                    success = true;
                                } catch (Exception ex) {
                                    // success stays false, handled below
                                } finally {
                                    fos.flush();
                                    try {
                                        fos.close();
                                        // Closing the stream also releases its channel lock, so
                                        // the lock is cleared. It is released explicitly only when
                                        // close threw.
                                        lock = null;
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        CnCLogger.Log.w("problem closing fos");
                                    }
                                    if (lock != null) {
                                        try {
                                            lock.release();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            CnCLogger.Log.w("problem releasing lock");
                                        }
                                        lock = null;
                                    }
                                    if (is != null) {
                                        try {
                                            is.close();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            CnCLogger.Log.w("problem closing istream");
                                        }
                                    }
                                }
                                CnCLogger.Log.d("Stored a total of " + Integer.toString(total) + " bytes from HLS segment to disk.");
                                // The response body is read back from the stored file, so the
                                // client receives exactly what was written to disk.
                                okio.Source fileSource = Okio.source(file);
                                try {
                                    buffer.writeAll(fileSource);
                                } finally {
                                    fileSource.close();
                                }
                                fos = null;
                            } else {
                                // keys are stored encrypted and served as received
                                byte[] readBuffer = new byte[4096];
                                int read = is.read(readBuffer);
                                byte[] keyData = new byte[read];
                                System.arraycopy(readBuffer, 0, keyData, 0, read);
                                try {
                                    fos.write(Crypto.encrypt(Crypto.createKeyParams(context, activeFile.clientProviderAuth()), keyData));
                                    CnCLogger.Log.d("Stored encrypted key to disk file: " + fname);
                                    fos.flush();
                                    success = true;
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("Error encrypting HLS encryption key in HTTP Server: " + ex.toString(), ex);
                                    success = false;
                                }
                                buffer.write(keyData);
                                contentLength = keyData.length;
                                total = contentLength;
                            }

                            // For key segments, sizes are recorded only when the store succeeded.
                            // For media segments, the expected and content sizes come from the
                            // remote header, and the current size is the number of bytes written.
                            // For example, a header of 1000 with a failure after 600 bytes records
                            // 600 and is not marked complete.
                            IEngVirtuosoFileSegment fileSegment = (IEngVirtuosoFileSegment) requested;
                            if (requested.isEncryptionSegment()) {
                                if (success) {
                                    double size = contentLength;
                                    fileSegment.setContentLength(size);
                                    fileSegment.setCurrentSize(size);
                                    fileSegment.markComplete();
                                }
                            } else {
                                double size = contentLength;
                                fileSegment.setExpectedSize(size);
                                fileSegment.setContentLength(size);
                                fileSegment.setCurrentSize(total);
                                if (success) {
                                    fileSegment.markComplete();
                                }
                            }

                            // The segment record is updated and the broadcast sent even when the
                            // store failed. Only after that does the thrown exception send control
                            // to the pass-through fallback below.
                            fileSegment.update(CommonUtil.getApplicationContext(), false);
                            Bundle extras = new Bundle();
                            extras.putInt("virtuoso_file_segment_size", total);
                            extras.putParcelable("virtuoso_file_group", activeFile);
                            CommonUtil.Broadcasts.sendBroadcast(activeFile.clientProviderAuth() + ".virtuoso.intent.action.ACTION_HTTP_SERVER_DOWNLOADED_FILE",
                                    extras, VirtuosoService.ServiceMessageReceiver.class);
                            if (!success) {
                                throw new Exception("failed to retrieve file");
                            }

                            response.setBody(buffer);
                            // The content type comes from the remote header. Without one, it is
                            // guessed from the remote path's file name, and
                            // application/octet-stream is the last resort.
                            if (connection.getContentType() != null) {
                                response.addHeader("content-type", connection.getContentType());
                            } else if (URLConnection.guessContentTypeFromName(requested.getRemotePath()) != null) {
                                response.addHeader("content-type", URLConnection.guessContentTypeFromName(requested.getRemotePath()));
                            } else {
                                response.addHeader("content-type", "application/octet-stream");
                            }
                        } else {
                            response.setStatus("HTTP/1.1 404 NOT FOUND");
                            CnCLogger.Log.e("File " + file.getPath() + " not found");
                        }
                    } catch (Exception ex) {
                        // Any failure while storing leads to a second fetch. That data is streamed
                        // straight into the response and is not written to disk.
                        CnCLogger.Log.e("Error writing file segment to disk! - " + ex.toString(), ex);
                        ISegment remoteSegment = requested;
                        try {
                            // pass the remote data straight through
                            URLConnection connection = CommonUtil.Parser.getConnection(new URL(remoteSegment.getRemotePath()));
                            if (connection.getContentLength() == -1) {
                                response.setStatus("HTTP/1.1 404 NOT FOUND");
                                CnCLogger.Log.e("File " + file.getPath() + " not found");
                            } else {
                                response.setStatus("HTTP/1.1 200 OK");
                                int contentLength = connection.getContentLength();
                                Buffer remoteData = new Buffer();
                                // Exactly contentLength bytes are read into the response buffer.
                                remoteData.readFrom(new BufferedInputStream(connection.getInputStream()), contentLength);
                                if (connection.getContentType() != null) {
                                    response.addHeader("content-type", connection.getContentType());
                                } else if (URLConnection.guessContentTypeFromName(remoteSegment.getRemotePath()) != null) {
                                    response.addHeader("content-type", URLConnection.guessContentTypeFromName(remoteSegment.getRemotePath()));
                                } else {
                                    response.addHeader("content-type", "application/octet-stream");
                                }
                                response.setBody(remoteData);
                            }
                        } catch (Exception retryError) {
                            // the remote data could not be passed through either
                            CnCLogger.Log.e("Error retrieving remote segment - " + retryError.toString(), retryError);
                            response.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
                        }
                    } finally {
                        // On the media path fos was already closed and set to null, so only the
                        // key path or a failure path closes it here.
                        if (fos != null) {
                            try {
                                fos.close();
                                lock = null;
                            } catch (Exception ex) {
                                CnCLogger.Log.w("problem closing fos", ex);
                            }
                        }
                        if (lock != null) {
                            try {
                                lock.release();
                            } catch (Exception ex) {
                                CnCLogger.Log.w("problem releasing lock", ex);
                            }
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception ex) {
                                CnCLogger.Log.w("problem closing istream", ex);
                            }
                        }
                    }
                }
            }

        } else if ((!isMpd && !isHLSfile && !file.canRead()) || file.isDirectory() || !isInDownloadFolder(file, authority)) {
            response.setStatus("HTTP/1.1 403 FORBIDDEN");
            CnCLogger.Log.e("Cannot read file " + file.getPath());
        } else if (allowCachedAuth) {
            // send back the index
            try {
                Buffer buffer = new Buffer();
                okio.Source fileSource = Okio.source(file);
                try {
                    buffer.writeAll(fileSource);
                } finally {
                    fileSource.close();
                }
                response.setStatus("HTTP/1.1 200 OK").addHeader("content-type", "application/x-mpegURL").setBody(buffer);
            } catch (Exception ex) {
                response.setStatus("HTTP/1.1 404 NOT FOUND");
            }
        } else if (!isHLSfile && !isMpd) {
            if (!fname.endsWith(".key")) {
                synchronized (reportedAssets) {
                    // The event is saved only when the active file has download status 10 and its
                    // assetId:id pair has not been reported before. The network label is either
                    // cellular or wifi.
                    if (activeFile.getDownloadStatus() == 10 && !reportedAssets.containsKey(activeFile.getAssetId() + ":" + activeFile.getId())) {
                        String networkType = CommonUtil.NetworkHelpers.isCell(context) ? "cellular" : "wifi";
                        InterfaceFactory.virtuosoEvent("playback_initiated", activeFile.getAssetId(), networkType)
                                .setAssetId(activeFile.getId()).save(context, authority);

                        reportedAssets.put(activeFile.getAssetId() + ":" + activeFile.getId(), true);
                    }
                }

                // This repeats the earlier lookup. It changes file only when the file is still
                // empty at this point.
                if (file.length() == 0) {
                    // zero length implies segment has not been downloaded
                    // iterate to find which segment
                    ISegment requested = segmentsByPath.get(localPath);
                    if (requested == null) {
                        requested = segmentsByPath.get(fname);
                    }
                    if (requested == null) {
                        requested = segmentsByPath.get(file.getAbsolutePath());
                    }

                    if (requested != null) {
                        file = new File(requested.getFilePath());
                    }
                }

                // segments of file type 7 are looked up by the last part of the request path
                if (activeFile.segmentedFileType() == 7) {
                    localPath = uri.substring(uri.lastIndexOf("/")+1);
                }

                // The segment found here is used only to pick the MIME type below.
                ISegment file_segment = segmentsByPath.get(localPath);
                InputStream fis = null;

                try {
                    // read only for the requested range
                    String rangeHeader = request.getHeader("Range");
                    if (rangeHeader == null) {
                        rangeHeader = "";
                    }

                    // A missing Range header is passed as an empty string. RangeHeader then
                    // decides, from the file length, whether the request can be satisfied, whether
                    // it is partial, and which status and headers to send.
                    RangeHeader range = new RangeHeader(rangeHeader, file.length());
                    RangeHeader.Range r = range.parse();
                    Buffer buf = null;
                    if (range.isSatisfiable()) {
                        buf = new Buffer();
                        if (range.isPartial()) {
                            fis = new BufferedInputStream(new FileInputStream(file));
                            // A partial range is read into one array sized from the range length,
                            // starting after skipping to the range start.
                            fis.skip(r.start);
                            byte segBuffer[] = new byte[(int) r.contentLength()];
                            fis.read(segBuffer);
                            buf.write(segBuffer);
                        }
                        else {
                            okio.Source segSource = Okio.source(file);
                            try {
                                buf.writeAll(segSource);
                            } finally {
                                segSource.close();
                            }
                        }

                        // set mime type for ts files
                        if (activeFile.segmentedFileType() != 7) {
                            String mimeType = "video/MP2T";
                            if (file_segment instanceof IEngVirtuosoFileSegment && !TextUtils.isEmpty(((IEngVirtuosoFileSegment) file_segment).getMimeType())) {
                                mimeType = ((IEngVirtuosoFileSegment) file_segment).getMimeType();
                            }
                            response.addHeader("content-type", mimeType);
                        }
                    }

                    // update the status. this is dependent on the presence of a range header. a status of 200 will result
                    // if no range header is present, 206 in other cases
                    response.setResponseCode(range.responseStatusCode());
                    HashMap<String, String> rangeHeaders = range.rangeRelatedHeaders();
                    if (rangeHeaders.size() > 0) {
                        for (String key : rangeHeaders.keySet()) {
                            response.addHeader(key, rangeHeaders.get(key));
                        }
                    }
                    if (buf != null) {
                        response.setBody(buf);
                    }
                } catch (Exception e) {
                    // Any failure during reading gives 500, even if range headers were already
                    // added to the response.
                    response.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
                    CnCLogger.Log.e("Error sending file(fname): " + e);
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception ex) {

                        }
                    }
                }
            } else {
                // stored keys are encrypted, decrypt before serving
                BufferedInputStream keyStream = null;
                try {
                    byte[] readBuffer = new byte[4096];
                    keyStream = new BufferedInputStream(new FileInputStream(file));
                    // The stored key is taken from one read of at most 4096 bytes. It is decrypted
                    // with a key derived from the active file's provider registry, and an empty
                    // result is treated as a failure.
                    int read = keyStream.read(readBuffer);
                    byte[] encryptedKey = new byte[read];
                    System.arraycopy(readBuffer, 0, encryptedKey, 0, read);
                    byte[] decryptedKey = Crypto.decrypt(Crypto.createKeyParams(CommonUtil.getApplicationContext(), activeFile.clientProviderAuth()), encryptedKey);
                    if (decryptedKey == null || decryptedKey.length == 0) {
                        response.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
                        throw new Exception("encryption key is empty after decryption");
                    }
                    Buffer keyData = new Buffer();
                    keyData.write(decryptedKey);
                    response.setStatus("HTTP/1.1 200 OK").addHeader("content-type", "application/octet-stream").setBody(keyData);
                } catch (Exception e) {
                    CnCLogger.Log.e("Failed on decryption [" + e.getClass().getSimpleName() + "] " + e.getMessage());
                    response.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
                } finally {
                    if (keyStream != null) {
                        try {
                            keyStream.close();
                        } catch (Exception ex) {

                        }
                    }
                }
            }
        } else if (isMpd) {

            // retrieve an mpd file and inject necessary segment urls
            String authorityLookup = null;
            String assetUuidAuthorityLookup = null;

            // need to get the asset information so we can determine authority and play
            // status and start building the mpd manifest
            if (contentResolver == null) {
                response.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
                return response;
            }

            // For MPD requests, the parent folder name is used as the authority and the
            // grandparent name as the asset uuid, so the expected layout is
            // .../<uuid>/<authority>/<name>.mpd.
            File parent = file.getParentFile();
            authorityLookup = parent.getName();
            assetUuidAuthorityLookup = parent.getParentFile().getName();

            PermissionManager pm = new PermissionManager();
            if (pm.canPlay(context, authorityLookup, assetUuidAuthorityLookup) != 1) {
                response.setStatus("HTTP/1.1 403 FORBIDDEN");
                return response;
            }

            Assets assets = new Assets(context, authorityLookup);
            IIdentifier lookedUp = assets.get(assetUuidAuthorityLookup);

            if (lookedUp != null && lookedUp.getType() == 4) {
                // Set the information for the playback
                activeFile = (IEngVSegmentedFile)lookedUp;
                segmentsByPath.clear();
                typedSegmentIds.clear();

                // Get the mpd file contents
                List<ISegment> segs = activeFile.getAllSegments(context);
                for (ISegment s : segs) {
                    IEngVirtuosoFileSegment vs = (IEngVirtuosoFileSegment) s;

                    // Skip building the file map for all of these manifest-related entries
                    if (vs.isRawDataSegment()) {
                        continue;
                    }
                    // map the segment local name to the full path for preservation
                    String segPath = getSegmentPath(vs);
                    final String baseName = segPath.substring(0, segPath.lastIndexOf("/") + 1);
                    String plainSegPath = segPath.substring(segPath.lastIndexOf("/") + 1);
                    if (plainSegPath.contains("-")) {
                        plainSegPath = plainSegPath.substring(plainSegPath.indexOf("-") + 1);
                    }
                    segmentsByPath.put(baseName + plainSegPath, vs);

                    if (vs.getType() == 2) {
                        typedSegmentIds.add(s.getId());
                    }
                }

                StringBuilder sb = new StringBuilder();
                sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                sb.append("\r\n");
                // The document is built from the single root element by appendManifest. Each line
                // is then logged before the body is set.
                sb = appendManifest(sb, activeFile, segs, urlPrefix);
                StringTokenizer lines = new StringTokenizer(sb.toString(), "\r\n");
                while (lines.hasMoreTokens()) {
                    CnCLogger.Log.d("Proxy.mpd.content %s", lines.nextToken());
                }

                response.setStatus("HTTP/1.1 200 OK");
                byte[] bytes = sb.toString().getBytes();
                Buffer buffer = new Buffer();
                buffer.write(bytes);
                response.setBody(buffer);
                response.addHeader("content-type", "application/dash+xml");
            } else {
                response.setStatus("HTTP/1.1 404 NOT FOUND");
                CnCLogger.Log.e("Parent HLS for File " + file.getPath() + " not found");
                return response;
            }
        } else {
            // build the media playlist for the requested type
            String type = rUri.getQueryParameter("type");
            // safe default
            if (TextUtils.isEmpty(type)) {
                type = "2";
            }
            String codec = rUri.getQueryParameter("sub");

            // need to get the asset information so we can determine authority and play
            // status and start building the manifest
            if (contentResolver == null) {
                response.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
                return response;
            }

            File parent = file.getParentFile();
            // A rendition of type 2 sits directly in the asset uuid folder. Any other type sits
            // one subfolder deeper under the authority folder, so the uuid folder is three levels
            // above the file. For example, ".../u1/com.a/audio/com.a.m3u8" resolves to "u1".
            if ( !type.equals("2")) {
                // we need to get the parent's parent to find the authority
                parent = parent.getParentFile().getParentFile();
            }

            if (parent == null) {
                response.setStatus("HTTP/1.1 404 NOT FOUND");
                CnCLogger.Log.e("Parent for File " + file.getPath() + " not found");
                return response;
            } else {
                String authorityLookup = parent.getName();
                // The file name without ".m3u8" is the authority, and the folder name found above
                // is the asset uuid. For example, "com.a.m3u8" in folder "u1" looks up asset "u1"
                // under authority "com.a".
                String assetUuidAuthorityLookup = fname.substring(0, fname.lastIndexOf(".m3u8"));
                
                PermissionManager pm = new PermissionManager();
                if (pm.canPlay(context, assetUuidAuthorityLookup, authorityLookup) != 1) {
                    response.setStatus("HTTP/1.1 403 FORBIDDEN");
                    return response;
                }

                Assets assets = new Assets(context, assetUuidAuthorityLookup);
                IIdentifier lookedUp = assets.get(authorityLookup);
                if (lookedUp != null && lookedUp.getType() == 4) {
                    IEngVSegmentedFile loadedActiveFile = activeFile;
                    activeFile = (IEngVSegmentedFile)lookedUp;

                    // The maps are cleared only when the asset changes. Playlists for several
                    // renditions of the same asset therefore add their entries to a common map.
                    if (loadedActiveFile == null || !activeFile.getUuid().equals(loadedActiveFile.getUuid())) {
                        // Active file has changed
                        segmentsByPath.clear();
                        typedSegmentIds.clear();
                    }

                    List<ISegment> segs = activeFile.getSegmentsForTypes(context, type, codec);
                    CnCLogger.Log.d("Getting segments for  " + type + " and " + codec + " retrieved " + segs.size() + " records");

                    StringBuilder sb = new StringBuilder();

                    StringBuilder rawData = null;
                    StringBuilder encryptData = null;

                    // Raw tags are collected, and the most recent key line replaces any earlier
                    // one. Both are written just before the next media segment URL, so a key or
                    // tag that follows the last media segment is never written.
                    for (ISegment s : segs) {
                        IEngVirtuosoFileSegment vs = (IEngVirtuosoFileSegment) s;

                        if (vs.isRawDataSegment()) {
                            if (rawData == null) {
                                rawData = new StringBuilder();
                            }
                            rawData.append(vs.getRawTag());
                            String val = vs.getRawData();
                            if (!TextUtils.isEmpty(val) && !"null".equalsIgnoreCase(val)) {
                                rawData.append(":");
                                rawData.append(vs.getRawData());
                            }
                            rawData.append("\r\n");
                        }
                        else if (s.isEncryptionSegment()) {
                            encryptData = new StringBuilder();
                            encryptData.append("#EXT-X-KEY:METHOD=");
                            encryptData.append(vs.encryptMethod());
                            encryptData.append(",URI=\"");
                            // When keys are downloaded, the key URI points back to this server and
                            // the key segment is registered by its local path. The key request is
                            // then served by the key branches. Otherwise the remote key URI is
                            // written.
                            if (activeFile.downloadEncryptionKeys()) {
                                String keyFile = getSegmentPath(vs);
                                encryptData.append(urlPrefix + keyFile);

                                // Do not forget to add this to the map of segments for path as well so we can request it using
                                // the path
                                segmentsByPath.put(keyFile, vs);

                            }
                            else {
                                encryptData.append(vs.getRemotePath());
                            }
                            encryptData.append("\"");

                            String ivVal = vs.encryptData();
                            if (ivVal != null) {

                                encryptData.append(",");

                                // determine if IV param needs to be padded (hls)
                                // The size of this parameter looks to be 32 hex characters + 2 characters (value is preceded w/0x)
                                int prefixIndex = 3;
                                int indexOfIV = ivVal.indexOf("IV=");
                                if (indexOfIV > -1 && ivVal.length() > (indexOfIV + prefixIndex) ) {
                                    // ensure a comma does not already follow
                                    String ivValue = ivVal.substring(indexOfIV + prefixIndex);
                                    int commaAfterIv = ivValue.indexOf(",");
                                    if (commaAfterIv > -1) {
                                        ivValue = ivValue.substring(0, commaAfterIv);
                                    }

                                    // ensure iv is correct length
                                    byte[] ivBuf = ivValue.getBytes();
                                    int ivLength = ivBuf.length;
                                    if (ivLength != 34) {
                                        CnCLogger.Log.w("encryption IV size is incorrect: " + ivLength);
                                    }
                                    int paddingSize = 34 - ivLength;
                                    if (paddingSize > 0) {
                                        CnCLogger.Log.w("encryption IV size = " + ivLength + " less than 34 , diff = " + paddingSize);
                                        CnCLogger.Log.w("original encryption data = " + ivVal + " will padd.");

                                        StringBuilder newIvVal = new StringBuilder();
                                        // add 2 to skip the leading 0x
                                        newIvVal.append(ivVal.substring(0, indexOfIV + prefixIndex + 2));

                                        for (int i=0;i<paddingSize;i++) {
                                            newIvVal.append("0");
                                        }

                                        newIvVal.append(ivVal.substring(indexOfIV + prefixIndex + 2));

                                        ivVal = newIvVal.toString();

                                        CnCLogger.Log.w("padded encryption data = " + ivVal);
                                    }
                                }

                                encryptData.append(ivVal);
                            }
                            encryptData.append("\r\n");
                        }
                        else {
                            // a media segment: write any pending raw data and encryption data
                            // before its url
                            if (rawData != null) {
                                sb.append(rawData);
                                rawData = null;
                            }
                            if (encryptData != null) {
                                sb.append(encryptData);
                                encryptData = null;
                            }

                            String segPath = getSegmentPath(vs);
                            sb.append(urlPrefix + segPath);

                            segmentsByPath.put(segPath, vs);

                            if (vs.getType() == 2) {
                                typedSegmentIds.add(s.getId());
                            }
                            sb.append("\r\n");
                        }
                    }
                    // The end-list tag closes every generated media playlist, so players treat it
                    // as complete on-demand content.
                    sb.append("#EXT-X-ENDLIST");
                    sb.append("\r\n");

                    CnCLogger.Log.d("New Manifest For Playback");
                    StringTokenizer lines = new StringTokenizer(sb.toString(), "\r\n");
                    while (lines.hasMoreTokens()) {
                        CnCLogger.Log.d(".m3u8 %s", lines.nextToken());
                    }
                    response.setStatus("HTTP/1.1 200 OK");
                    response.setBody(sb.toString());
                    response.addHeader("content-type", "application/x-mpegURL");
                }
                else {
                    response.setStatus("HTTP/1.1 404 NOT FOUND");
                    CnCLogger.Log.e("Parent HLS for File " + file.getPath() + " not found");
                    return response;
                } // if hls
            } // if parent
        }

        return response;
    }

    /** Whether the file lies inside the authority's download folder, once ".." and links are resolved. */
    private boolean isInDownloadFolder(File file, String authority) {
        try {
            // The download root and the file are both made canonical, and the root is followed by
            // a separator. For example, with root "/data/d", "/data/d/../x" resolves to "/data/x"
            // and fails, and a sibling "/data/d2/f" also fails. An IOException counts as outside
            // the folder.
            String root = new File(new RegistryInstance(context.getContentResolver(), authority).GetRegistryBaseDestinationPath(context)).getCanonicalPath();
            return file.getCanonicalPath().startsWith(root + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // Every request goes to handleRequest, and its response is returned unchanged.
        return handleRequest(request);
    }

    /**
     * Appends an HTML table of provider rows in pages of 250, ordered by _id, with the offset and
     * count placed in the sort string. The second page, for example, uses "_id ASC LIMIT 250,
     * 250". The list_fields parameter limits the query to one row and shows only the column names.
     */
    private StringBuilder appendQueryTable(StringBuilder sb, Uri providerUri, Uri localServerRequest) {
        if (sb == null) {
            sb = new StringBuilder();
        }

        boolean listFieldsOnly = localServerRequest.getQueryParameterNames().contains("list_fields");
        String[] allFields = null;
        String whereClause = null;
        String[] whereParams = null;
        int pageBase = 0;
        int pageSize = 250;
        String pageSizeClause = pageBase + ", " + pageSize;
        if (listFieldsOnly) {
            pageSizeClause = "0, 1";
        } else {
            String fields = localServerRequest.getQueryParameter("fields");
            String idx = localServerRequest.getQueryParameter("uuid");
            if (!TextUtils.isEmpty(fields)) {
                allFields = fields.split(",");
            }

            if (!TextUtils.isEmpty(idx)) {
                // The uuid parameter filters on uuid for manifest and content providers, and on
                // parentUuid for fragment providers.
                if ("manifest".equals(providerUri.getLastPathSegment())) {
                    whereClause = "uuid=?";

                } else if ("content".equals(providerUri.getLastPathSegment())) {
                    whereClause = "uuid=?";
                } else if ("fragment".equals(providerUri.getLastPathSegment())) {
                    whereClause = "parentUuid=?";
                }
                whereParams = new String[]{idx};
            }
        }

        // build the table
        Cursor c = null;
        sb.append("<table>");
        try {
            boolean doneHeader = false;
            // query against content resolver, one page at a time
            c = contentResolver.query(
                    providerUri,
                    allFields,
                    whereClause,
                    whereParams,
                    "_id ASC LIMIT " + pageSizeClause);

            while (c != null) {
                if (!doneHeader) {
                    // The header row is written once, from the first page's column names, before
                    // any data rows.
                    sb = appendHeaderRow(sb, c, listFieldsOnly);
                    doneHeader = true;
                }
                // Paging stops at the first empty page, or after the header when only field names
                // were asked for.
                if (c.getCount() <= 0 || listFieldsOnly) {
                    c.close();
                    c = null;
                    break;
                }
                if (c.moveToFirst()) {
                    do {
                        sb = appendRow(sb, c);
                    } while (c.moveToNext());
                }
                pageBase += pageSize;
                pageSizeClause = pageBase + ", " + pageSize;
                c.close();

                c = contentResolver.query(
                        providerUri,
                        allFields,
                        whereClause,
                        whereParams,
                        "_id ASC LIMIT " + pageSizeClause);
            }
        } catch (Exception ex) {
            // stop at the first failure and close the table
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return sb.append("</table>");
    }

    /**
     * Appends one table row holding every column of the cursor's current row. A null value is
     * written as "null", and a value that cannot be read as a string is written as "NSV".
     */
    private StringBuilder appendRow(StringBuilder sb, Cursor c) {
        if (sb == null) {
            sb = new StringBuilder();
        }

        sb.append("<tr>");
        int columnCount = c.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            sb.append("<td>");
            String f = null;
            try {
                f = c.getString(i);
                if (f == null) {
                    f = "null";
                }
            } catch (Exception ex) {
                f = "NSV";
            }
            sb.append(f);
            sb.append("</td>");
        }
        sb.append("</tr>");
        return sb;
    }

    private StringBuilder appendHeaderRow(StringBuilder sb, Cursor c, boolean useTableHeader) {
        if (sb == null) {
            sb = new StringBuilder();
        }

        sb.append("<tr>");

        String[] names = c.getColumnNames();
        // Column names go in th cells only in list_fields mode. Otherwise they form an ordinary td
        // row above the data.
        String columnTag = useTableHeader ? "th" : "td";

        for (int i = 0; i < names.length; i++) {
            sb.append("<");
            sb.append(columnTag);
            sb.append(">");
            sb.append(names[i]);
            sb.append("</");
            sb.append(columnTag);
            sb.append(">");
        }

        sb.append("</tr>");
        return sb;
    }

    /**
     * Reads the whole file as UTF-8. It returns null when the file is absent or reading fails, and
     * the caller then builds the playlist itself.
     */
    private static String readFileText(String filePath) {
        String result = null;
        File file = new File(filePath);

        if (file.exists()) {
            try {
                okio.Source fileSource = Okio.source(file);

                okio.BufferedSource source = Okio.buffer(fileSource);

                try {
                    result = source.readUtf8();
                } finally {
                    source.close();
                }
            } catch (IOException e) {
            }
        }

        return result;
    }

    /**
     * Stores HLS keys encrypted and decrypts them again. Both directions derive the same AES key
     * from a seed and salt read from the registry of the given provider authority, so a key can
     * only be decrypted with the same registry values it was encrypted with.
     */
    static class Crypto {
        static final char[] HEX_DIGITS =
                "0123456789ABCDEF".toCharArray();

        static class KeyParams {
            String seed;
            byte[] salt;

            private KeyParams() {
            }
        }

        static byte[] encrypt(KeyParams p, byte[] clear) throws Exception {
            // The key is derived again on every call, running 1000 PBKDF iterations each time.
            byte[] rawKey = deriveKey(p.seed.toCharArray(), p.salt);
            return encryptAes(rawKey, clear);
        }

        static byte[] decrypt(KeyParams p, byte[] encrypted) throws Exception {
            byte[] rawKey = deriveKey(p.seed.toCharArray(), p.salt);
            return decryptAes(rawKey, encrypted);
        }

        static KeyParams createKeyParams(Context context, String clientProviderAuth) {
            KeyParams ret = new KeyParams();
            RegistryInstance registry = new RegistryInstance(context.getContentResolver(),clientProviderAuth);
            ret.seed = readSeed(registry);
            ret.salt = readSalt(registry);
            return ret;
        }

        /**
         * The salt is stored as Base64 without padding. An absent or empty entry throws before any
         * key derivation.
         */
        private static byte[] readSalt(RegistryInstance reg) {
            String salt = reg.get("simpleWidgetTextLength");
            if (TextUtils.isEmpty(salt)) {
                throw new RuntimeException("Invalid Salt");
            }
            return Base64.decode(salt, Base64.NO_PADDING);
        }

        private static String readSeed(RegistryInstance reg) {
            String seed = reg.get("simpleWidgetLineLength");
            if (TextUtils.isEmpty(seed)) {
                throw new RuntimeException("Invalid Seed");
            }
            return seed;
        }

        private static byte[] deriveKey(final char[] password, final byte[] salt) throws Exception {

            final int iterations = 1000;
            byte[] key = null;
            // The derived key length in bits is the salt length in bytes times eight. A 16-byte
            // salt gives a 128-bit AES key; salts that do not give 16, 24 or 32 bytes make the
            // cipher reject the key.
            final int keyLength = salt.length * 8;
            PBEKeySpec keySpec;
            keySpec = new PBEKeySpec(password, salt, iterations, keyLength);
            SecretKeyFactory keyFactory = getKeyFactory();
            try {
                key = keyFactory.generateSecret(keySpec).getEncoded();
            } catch (InvalidKeySpecException e) {
                CnCLogger.Log.e("InvalidKeySpecException: " + e.getMessage());
                throw e;
            }

            return key;
        }

        /**
         * Three key-factory names are tried in order, and the first one the platform provides is
         * used. When none is available, the last NoSuchAlgorithmException is thrown.
         */
        private static SecretKeyFactory getKeyFactory() throws Exception {
            try {
                SecretKeyFactory instance = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                CnCLogger.Log.d("PBKDF2WithHmacSHA1");
                return instance;
            } catch (NoSuchAlgorithmException e) {
                // try the next algorithm
            }
            try {
                SecretKeyFactory instance = SecretKeyFactory.getInstance("PBEWITHHMACSHA1");
                CnCLogger.Log.d("PBEWITHHMACSHA1");
                return instance;
            } catch (NoSuchAlgorithmException e) {
                // try the next algorithm
            }
            try {
                SecretKeyFactory instance = SecretKeyFactory.getInstance("PBEWITHHMACSHA");
                CnCLogger.Log.d("PBEWITHHMACSHA");
                return instance;
            } catch (NoSuchAlgorithmException e) {
                CnCLogger.Log.e("Exhausted algorithm attempts");
                throw e;
            }
        }

        private static byte[] encryptAes(byte[] raw, byte[] clear) throws Exception {
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            // The plain "AES" transformation leaves mode and padding to the provider. Encryption
            // and decryption name it the same way, so the two sides match.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(clear);
            return encrypted;
        }

        private static byte[] decryptAes(byte[] raw, byte[] encrypted) throws Exception {
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] decrypted = cipher.doFinal(encrypted);
            return decrypted;
        }
    }

    /**
     * Recursively writes a manifest element and its raw data children.
     * @param subTree builder the manifest is written into.
     * @param vSegmentedFile IEngVSegmentedFile active file.
     * @param parent element that contains currentSegment, null for the root.
     * @param currentSegment element to write.
     * @param children all segments of vSegmentedFile.
     * @param basePath url prefix of the local server.
     * @return StringBuilder subTree
     */
    private StringBuilder appendRepresentation(StringBuilder subTree, IEngVSegmentedFile vSegmentedFile, IEngVirtuosoFileSegment parent, IEngVirtuosoFileSegment currentSegment, List<ISegment> children, String basePath) {
        String segTagRaw = currentSegment.getRawTag();
        String tree = vSegmentedFile.getLocalBaseDir();
        // For SegmentBase and SegmentTemplate, a BaseURL is written before the element's own
        // opening tag. It is built from the file segments whose raw parent is this element.
        if ("SegmentBase".equals(segTagRaw) || "SegmentTemplate".equals(segTagRaw)) {
            List<IEngVirtuosoFileSegment> segmentsForInits = new ArrayList<>();
            for (int i = 0; i < children.size(); i++) {
                IEngVirtuosoFileSegment s = (IEngVirtuosoFileSegment) children.get(i);
                if (s.getRawParent() == currentSegment.getRawId() && !s.isRawDataSegment()) {
                    segmentsForInits.add(s);
                }
            }
            if ("SegmentBase".equals(segTagRaw)) {
                for (IEngVirtuosoFileSegment s : segmentsForInits) {
                    subTree.append("<BaseURL>");
                    String sPath = getSegmentPath(s);
                    // The asset's local base dir is removed, because the MPD root already carries
                    // it in its BaseURL. For example, base "/s/u1/" and path "/s/u1/v/1.mp4" give
                    // "v/1.mp4".
                    sPath = sPath.replace(tree, "");
                    subTree.append(sPath);
                    subTree.append("</BaseURL>");
                    subTree.append("\r\n");

                    // Now we add these to the map
                    segmentsByPath.put(getSegmentPath(s), s);
                    typedSegmentIds.add(s.getId());
                }
            }
            else if ("SegmentTemplate".equals(segTagRaw)) {
                // The subtype of the first matching child is used as the template's BaseURL
                // folder.
                String sPath = segmentsForInits.get(0).getSubtype();
                subTree.append("<BaseURL>");
                subTree.append(sPath);
                subTree.append("/");
                subTree.append("</BaseURL>");
                subTree.append("\r\n");
            }
        }

        subTree.append("<");
        subTree.append(segTagRaw);
        String segAttribs = currentSegment.getRawAttribs();
        if (!TextUtils.isEmpty(segAttribs)) {
            subTree.append(segAttribs);
        }
        // An Initialization element receives one sourceURL attribute, on the local server, for
        // each file segment it parents.
        if (segTagRaw.equals("Initialization")) {
            // Find the segments and add their file paths
            for (int i = 0; i < children.size(); i++) {
                IEngVirtuosoFileSegment s = (IEngVirtuosoFileSegment) children.get(i);
                if (s.getRawParent() == currentSegment.getRawId() && !s.isRawDataSegment()) {
                    subTree.append(" sourceURL=\"");
                    subTree.append(basePath + getSegmentPath(s));
                    subTree.append("\"");
                }
            }
        }

        String data = currentSegment.getRawData();
        boolean dataAdded = true;

        if (parent != null) {
            if ("SegmentList".equals(parent.getRawTag())) {
                // Inside a SegmentList, a SegmentURL's raw data is compared with the remote paths
                // of the list's file segments. The first match becomes the local media attribute,
                // and the raw data is not written as element text.
                if ("SegmentURL".equals(segTagRaw)) {
                    dataAdded = false;
                    // Find the segment and add the file path
                    for (int i = 0; i < children.size(); i++) {
                        IEngVirtuosoFileSegment s = (IEngVirtuosoFileSegment) children.get(i);
                        if (s.getRawParent() == parent.getRawId() && !s.isRawDataSegment()) {
                            if (data.equals(s.getRemotePath())) {
                                subTree.append(" media=\"");
                                subTree.append(basePath + getSegmentPath(s));
                                subTree.append("\"");
                                break;
                            }
                        }
                    }
                }
            }
        }

        subTree.append(">");
        subTree.append("\r\n");

        if (dataAdded && !TextUtils.isEmpty(data)) {
            subTree.append(data);
            subTree.append("\r\n");
        }

        String ivVal = currentSegment.encryptData();
        if (!TextUtils.isEmpty(ivVal)) {
            subTree.append(ivVal);
            subTree.append("\r\n");
        }

        // The root MPD element gets a BaseURL of the server prefix plus the local base dir, which
        // the relative paths written above build on.
        if (segTagRaw.equals("MPD")) {
            subTree.append("<BaseURL>");
            subTree.append(basePath + tree);
            subTree.append("</BaseURL>");
            subTree.append("\r\n");
        }

        // Child elements are written recursively in list order, skipping the element itself and
        // raw children of type 7. The nesting of the output follows the rawParent links.
        for (int i = 0; i < children.size(); i++) {
            IEngVirtuosoFileSegment s = (IEngVirtuosoFileSegment) children.get(i);
            if (s.getId() != currentSegment.getId() && s.getRawParent() == currentSegment.getRawId() && s.isRawDataSegment()) {
                if (s.getType() == 7) {
                    continue;
                }
                subTree = appendRepresentation(subTree, vSegmentedFile, currentSegment, s, children, basePath);
            }
        }
        return subTree.append("</").append(segTagRaw).append(">").append("\r\n");
    }

    /**
     * Only the first segment with rawId 0 is written, as the document root. Without such a segment
     * the builder is returned unchanged, holding just the XML declaration.
     */
    private StringBuilder appendManifest(StringBuilder sb, IEngVSegmentedFile vSegmentedFile, List<ISegment> allSegments, String basePath) {
        StringBuilder mpdContents = sb == null ? new StringBuilder() : sb;
        for (int i = 0; i < allSegments.size(); i++) {
            IEngVirtuosoFileSegment vs = (IEngVirtuosoFileSegment) allSegments.get(i);
            if (vs.getRawId() == 0) {
                mpdContents = appendRepresentation(mpdContents, vSegmentedFile, null, vs, allSegments, basePath);
                break;
            }
        }

        return mpdContents;
    }

    /**
     * Returns the segment's internal file path, asking the segment to generate one first when none
     * is set.
     */
    private String getSegmentPath(IEngVirtuosoFileSegment vs) {
        String segPath = vs.internalFilePath();
        if (segPath == null) {
            vs.generateFilePath();
            segPath = vs.internalFilePath();
        }

        return segPath;
    }
}
