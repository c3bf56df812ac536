package com.briridor.virtuososdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.Virtuoso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

/** An HLS title becomes a stored, queued asset: parsed by HLSManifestParser, recorded by VirtuosoSegmentedFile. */
@RunWith(RobolectricTestRunner.class)
public class HlsAssetCreationTest {
    private MockWebServer server;
    private Virtuoso virtuoso;
    private final List<String> events = new ArrayList<>();
    private ISegmentedAsset created;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.setUpProvider();
        server = SdkTestSupport.startTitleServer();
        virtuoso = new Virtuoso(RuntimeEnvironment.getApplication());
        virtuoso.startup(new URL("http://127.0.0.1:1/backplane"), "user", "device", "pub", "priv", null);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void create(URL url, int expectedEvents) throws Exception {
        final IAssetManager assets = virtuoso.getAssetManager();
        assets.createHLSSegmentedAssetAsync(new ISegmentedAssetFromParserObserver() {
            @Override
            public String didParseSegment(ISegment segment) {
                return segment.getRemotePath() + "?token=t";
            }

            @Override
            public void willAddToQueue(ISegmentedAsset asset) {
                events.add("willAddToQueue");
                asset.setEndWindow(System.currentTimeMillis() / 1000 + 3600);
            }

            @Override
            public void complete(ISegmentedAsset asset, int error, boolean addedToQueue) {
                events.add("complete " + error + " " + addedToQueue);
                created = asset;
            }
        }, url, 1000000, "content-1", "{\"title\":\"T\"}", false, true, new IQueue.IQueuedAssetPermissionObserver() {
            @Override
            public void onQueuedWithAssetPermission(boolean queued, boolean permitted, IAsset asset, int error) {
                events.add("queued " + queued + " " + permitted + " " + error);
            }
        });
        SdkTestSupport.runUntil(() -> events.size() >= expectedEvents);
    }

    @Test
    public void masterPlaylistBecomesQueuedAssetOfTheVariantWithinTheBitRate() throws Exception {
        create(server.url("/title/master.m3u8").url(), 3);

        assertEquals("[willAddToQueue, complete 0 true, queued true true 0]", events.toString());
        ISegmentedAsset asset = (ISegmentedAsset) virtuoso.getAssetManager().get(created.getUuid());
        assertNotNull(asset);
        assertEquals("content-1", asset.getAssetId());
        assertEquals(1, asset.getDownloadStatus());
        assertEquals(3, asset.getTotalSegments());
        assertEquals(25, asset.getDuration());
        // the 800 kbit/s variant: 100,000 bytes a second for 25 seconds
        assertEquals(2500000.0, asset.getExpectedSize(), 0.1);
        List<ISegment> segments = asset.getSegments(RuntimeEnvironment.getApplication());
        assertEquals(3, segments.size());
        assertEquals(server.url("/title/low/seg0.ts") + "?token=t", segments.get(0).getRemotePath());
        assertEquals(5, segments.get(2).getDuration());
        assertEquals(1, virtuoso.getAssetManager().getQueue().size());
        assertEquals(1, virtuoso.getAssetManager().getByAssetId("content-1").size());
    }

    @Test
    public void unreachableOrMalformedPlaylistQueuesNothing() throws Exception {
        create(server.url("/title/missing.m3u8").url(), 1);
        // an I/O error (2)
        assertEquals("[queued false false 2]", events.toString());

        events.clear();
        create(server.url("/title/seg0.ts").url(), 1);
        // not an HLS playlist (3)
        assertEquals("[queued false false 3]", events.toString());
        assertEquals(0, virtuoso.getAssetManager().getQueue().size());
    }
}
