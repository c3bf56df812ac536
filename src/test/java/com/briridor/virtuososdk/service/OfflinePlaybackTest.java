/*
 * Runs an offline round trip. A title is queued from a mock HTTP server and downloaded by the
 * engine service. The mock server is then shut down, and the asset is played through the local
 * proxy service, which is given a start command as well as being created. The test walks the
 * master playlist, the media playlist and the first segment through get and lineAfter. It then
 * checks the first-play time, and that a file outside the download folder is refused.
 */
package com.briridor.virtuososdk.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briridor.virtuososdk.SdkTestSupport;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.download.DownloaderImplTest;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockWebServer;

/** A downloaded asset plays from the local server (VirtuosoClientHTTPService with ProxyServer). */
@RunWith(RobolectricTestRunner.class)
public class OfflinePlaybackTest {
    private MockWebServer server;
    private Virtuoso virtuoso;
    private ServiceController<VirtuosoService> engine;
    private ServiceController<VirtuosoClientHTTPService> proxy;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.setUpProvider();
        server = SdkTestSupport.startTitleServer();
        virtuoso = new Virtuoso(RuntimeEnvironment.getApplication());
        virtuoso.startup(new URL("http://127.0.0.1:1/backplane"), "user", "device", "pub", "priv", null);
        engine = Robolectric.buildService(VirtuosoService.class).create();
        proxy = Robolectric.buildService(VirtuosoClientHTTPService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() throws Exception {
        proxy.destroy();
        engine.destroy();
        server.shutdown();
    }

    /**
     * Fails the test unless the response is 200, naming the URL in the message, then reads the
     * body in 4 KB chunks until read reports the end of the stream.
     */
    public static byte[] get(URL url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        assertEquals(url.toString(), 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** The URL on the line after the first line that starts with the prefix. */
    public static String lineAfter(String playlist, String prefix) {
        // The split accepts both CRLF and LF line ends.
        String[] lines = playlist.split("\r?\n");
        // Stops one line short of the end so that lines[i + 1] exists; a prefix found only on the
        // last line counts as not found and ends in the AssertionError.
        for (int i = 0; i < lines.length - 1; i++) {
            if (lines[i].startsWith(prefix)) {
                return lines[i + 1].trim();
            }
        }
        throw new AssertionError(prefix + " not in " + playlist);
    }

    @Test
    public void downloadedTitlePlaysFromTheLocalServer() throws Exception {
        ISegmentedAsset queued = SdkTestSupport.queueTitle(virtuoso, server.url("/title/master.m3u8").url());
        IEngVSegmentedFile asset = (IEngVSegmentedFile) virtuoso.getAssetManager().get(queued.getId());
        DownloaderImplTest.downloadBehindLicenceCheck(engine.get(), asset);
        // With the remote server gone, every byte fetched below can only come from the local copy.
        server.shutdown();

        URL playlist = ((ISegmentedAsset) virtuoso.getAssetManager().get(queued.getId())).getPlaylist();
        assertTrue(playlist.toString(), playlist.toString().startsWith("http://127.0.0.1:"));
        String master = new String(get(playlist), "UTF-8");
        // The one-argument URL constructor needs an absolute URL, so the local master playlist
        // must list an absolute media playlist URL. The same holds for the segment line read
        // below.
        String media = new String(get(new URL(lineAfter(master, "#EXT-X-STREAM-INF"))), "UTF-8");
        assertTrue(media, media.contains("#EXT-X-ENDLIST"));
        byte[] first = get(new URL(lineAfter(media, "#EXTINF:10.0")));
        assertArrayEquals(SdkTestSupport.segment(0), first);
        // the first play starts the expiry after play
        assertTrue(((ISegmentedAsset) virtuoso.getAssetManager().get(queued.getId())).getFirstPlayTime() > 0);
        // a file of the app outside the download folder is not served
        File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "own.txt");
        Files.write(own.toPath(), "own".getBytes("UTF-8"));
        // Resolving an absolute path against the playlist URL keeps its host and port. The request
        // for the app's own file therefore goes to the local server, which must answer 403.
        assertEquals(403, ((HttpURLConnection) new URL(playlist, own.getAbsolutePath()).openConnection()).getResponseCode());
    }
}
