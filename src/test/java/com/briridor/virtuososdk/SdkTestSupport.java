package com.briridor.virtuososdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.briridor.virtuososdk.utility.CommonUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.concurrent.Callable;

import nz.co.solrovik.vod.download2go.VirtuosoProvider;
import nz.co.solrovik.vod.download2go.VirtuosoProviderKt;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** The SDK's provider as the app declares it, and a local server with a small HLS title. */
public final class SdkTestSupport {
    /** The app's provider authority. */
    public static final String AUTHORITY = VirtuosoProviderKt.AUTHORITY;

    /** Bytes of segment n of the title. */
    public static byte[] segment(int n) {
        byte[] b = new byte[1000 + 500 * n];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (n * 31 + i);
        }
        return b;
    }

    public static final String MASTER = "#EXTM3U\n#EXT-X-VERSION:3\n"
            + "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1.4d401e,mp4a.40.2\"\nlow/index.m3u8\n"
            + "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=2000000,RESOLUTION=1280x720,CODECS=\"avc1.4d401f,mp4a.40.2\"\nhigh/index.m3u8\n";

    public static String media(String name) {
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                + "#EXTINF:10.0,\n" + name + "0.ts\n#EXTINF:10.0,\n" + name + "1.ts\n#EXTINF:5.0,\n" + name + "2.ts\n#EXT-X-ENDLIST\n";
    }

    private SdkTestSupport() {
    }

    public static void setUpProvider() {
        Robolectric.setupContentProvider(VirtuosoProvider.class, AUTHORITY);
        CommonUtil.setApplicationContext(RuntimeEnvironment.getApplication());
        com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox.appContext = RuntimeEnvironment.getApplication();
        onWifiWithFreeSpace();
    }

    /** The device: on Wi-Fi, with a mounted disk that has room. */
    public static void onWifiWithFreeSpace() {
        // a mounted disk with 4 GB free of 8 GB where the downloads go
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        String root = CommonUtil.Directory.getRoot(RuntimeEnvironment.getApplication());
        org.robolectric.shadows.ShadowStatFs.registerStats(root, 2000000, 1000000, 1000000);
        org.robolectric.shadows.ShadowStatFs.registerStats(root + "/" + AUTHORITY, 2000000, 1000000, 1000000);
        // downloads run on Wi-Fi, where no cellular quota applies
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
    }

    /** Serves the title: master.m3u8, low/ and high/ media playlists and their segments. */
    public static MockWebServer startTitleServer() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.endsWith("master.m3u8")) {
                    return new MockResponse().setBody(MASTER);
                }
                if (path.endsWith("/index.m3u8")) {
                    return new MockResponse().setBody(media("seg"));
                }
                if (path.matches(".*/seg\\d\\.ts")) {
                    int n = path.charAt(path.length() - 4) - '0';
                    return new MockResponse().setBody(new Buffer().write(segment(n))).addHeader("Content-Type", "video/MP2T");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    /** Stores the title at the URL as a queued asset, through the asset manager; returns it. */
    public static com.briridor.virtuososdk.client.ISegmentedAsset queueTitle(com.briridor.virtuososdk.client.Virtuoso virtuoso,
            java.net.URL url) throws Exception {
        final com.briridor.virtuososdk.client.ISegmentedAsset[] created = new com.briridor.virtuososdk.client.ISegmentedAsset[1];
        virtuoso.getAssetManager().createHLSSegmentedAssetAsync(new com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver() {
            @Override
            public String didParseSegment(com.briridor.virtuososdk.client.ISegment segment) {
                return segment.getRemotePath();
            }

            @Override
            public void willAddToQueue(com.briridor.virtuososdk.client.ISegmentedAsset asset) {
            }

            @Override
            public void complete(com.briridor.virtuososdk.client.ISegmentedAsset asset, int error, boolean addedToQueue) {
                created[0] = asset;
            }
        }, url, Integer.MAX_VALUE, "content-1", "{}", false, true, null);
        runUntil(() -> created[0] != null);
        return created[0];
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
