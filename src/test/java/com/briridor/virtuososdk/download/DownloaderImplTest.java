package com.briridor.virtuososdk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.briridor.virtuososdk.SdkTestSupport;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.Observers;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.service.VirtuosoService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import android.content.ComponentName;
import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The download engine, DownloaderImpl, run by the download service. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderImplTest {
    private MockWebServer server;
    private Virtuoso virtuoso;
    private ServiceController<VirtuosoService> service;
    private final List<Integer> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.setUpProvider();
        server = SdkTestSupport.startTitleServer();
        virtuoso = new Virtuoso(RuntimeEnvironment.getApplication());
        virtuoso.startup(new URL("http://127.0.0.1:1/backplane"), "user", "device", "pub", "priv", null);
        virtuoso.addObserver(new Observers.IEngineObserver() {
            @Override
            public void settingChanged(int bits) {
            }

            @Override
            public void backplaneSettingChanged(int bits) {
            }

            @Override
            public void assetDeleted(String assetId, String notes) {
            }

            @Override
            public void assetExpired(IIdentifier asset) {
            }

            @Override
            public void engineStatusChanged(int status) {
                statuses.add(status);
            }

            @Override
            public void engineDidNotStart(String reason) {
            }
        });
        virtuoso.onResume();
        service = Robolectric.buildService(VirtuosoService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        virtuoso.onPause();
        service.destroy();
        server.shutdown();
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void queuedAssetWaitsWhileTheSdkLicenceIsMissing() throws Exception {
        SdkTestSupport.queueTitle(virtuoso, server.url("/title/master.m3u8").url());

        // the backplane that issues the SDK licence is not here: the engine reports the
        // authentication failure (6) and downloads nothing
        SdkTestSupport.runUntil(() -> statuses.contains(6));
        assertEquals(6, virtuoso.getService() == null ? -1 : ((DownloaderImpl) field(service.get(), "downloader")).state());
        assertEquals(0, server.getRequestCount() - 2);
    }

    @Test
    public void boundServicePausesAndResumesTheEngine() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), VirtuosoService.class), service.get().onBind(null));
        IService connector = virtuoso.getService();
        final boolean[] connected = new boolean[1];
        connector.setConnectionObserver(new IService.IConnectionObserver() {
            @Override
            public void connected() {
                connected[0] = true;
            }

            @Override
            public void disconnected() {
            }
        });
        connector.bind();
        SdkTestSupport.runUntil(() -> connected[0]);

        connector.pauseDownloads();
        SdkTestSupport.runUntil(() -> statuses.contains(2));
        assertEquals(2, connector.getStatus());
        connector.resumeDownloads();
        // resuming re-checks the permissions, and the missing licence blocks again
        SdkTestSupport.runUntil(() -> connector.getStatus() == 6);
        // pause and resume asked back to back, before the engine's message thread handles either
        android.os.Looper messages = ((android.os.HandlerThread) field(field(service.get(), "downloader"), "messageThread")).getLooper();
        int seen = statuses.size();
        shadowOf(messages).pause();
        connector.pauseDownloads();
        connector.resumeDownloads();
        shadowOf(messages).unPause();
        SdkTestSupport.runUntil(() -> statuses.subList(seen, statuses.size()).contains(2) && connector.getStatus() == 6);
        connector.unbind();
        assertFalse(connector.isBound());
    }

    /**
     * Downloads the asset's segments behind the engine's licence check, which the engine makes in
     * runDownload and again for each segment: each segment goes through the download thread's own
     * HLS fragment download, and is then recorded complete by the update pool, through the update and
     * completion messages downloadFragmentWithRetries posts; the asset then completes the way the download
     * thread completes it.
     */
    public static void downloadBehindLicenceCheck(VirtuosoService service, IEngVSegmentedFile asset) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DownloaderImpl downloader = (DownloaderImpl) field(service, "downloader");
        DownloaderImpl.DownloadState state = (DownloaderImpl.DownloadState) field(downloader, "downloadState");
        DownloaderImpl.DownloadThread thread = new DownloaderImpl.DownloadThread(asset, downloader, state);
        Method fragment = DownloaderImpl.DownloadThread.class.getDeclaredMethod("downloadFragment",
                IEngVirtuosoFileSegment.class, int.class, AtomicBoolean.class);
        fragment.setAccessible(true);
        Method segmentComplete = DownloaderImpl.class.getDeclaredMethod("postSegmentComplete",
                IEngVSegmentedFile.class, IEngVirtuosoFileSegment.class, DownloaderImpl.DownloadThread.class);
        segmentComplete.setAccessible(true);
        asset.initDownloadSegmentProvider();
        for (IEngVirtuosoFileSegment s = asset.getNextDownloadSegment(context); s != null; s = asset.getNextDownloadSegment(context)) {
            s.generateFilePath();
            assertEquals(0, ((Integer) fragment.invoke(thread, s, 1, new AtomicBoolean())).intValue());
            // as downloadFragmentWithRetries goes on: the fragment is marked complete, and its update and its
            // completion are posted back to back to the update pool, which runs both
            s.markComplete();
            downloader.postSegmentUpdate(asset, s);
            segmentComplete.invoke(downloader, asset, s, thread);
            java.util.concurrent.ThreadPoolExecutor updates = (java.util.concurrent.ThreadPoolExecutor) field(downloader, "threadPool");
            SdkTestSupport.runUntil(() -> updates.getQueue().isEmpty() && updates.getActiveCount() == 0);
        }
        asset.finalizeDownloadSegmentProvider();
        Method complete = DownloaderImpl.DownloadThread.class.getDeclaredMethod("handleFileCompletion", int.class,
                com.briridor.virtuososdk.internal.interfaces.IEngVAsset.class);
        complete.setAccessible(true);
        complete.invoke(thread, 0, asset);
    }

    @Test
    public void segmentsOfTheQueuedAssetAreDownloadedFromTheirServer() throws Exception {
        ISegmentedAsset queued = SdkTestSupport.queueTitle(virtuoso, server.url("/title/master.m3u8").url());
        IEngVSegmentedFile stored = (IEngVSegmentedFile) virtuoso.getAssetManager().get(queued.getId());

        downloadBehindLicenceCheck(service.get(), stored);

        List<ISegment> segments = ((ISegmentedAsset) virtuoso.getAssetManager().get(stored.getId()))
                .getSegments(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) {
            assertEquals(10, segments.get(i).getDownloadStatus());
            assertArrayEquals(SdkTestSupport.segment(i), Files.readAllBytes(new File(segments.get(i).getFilePath()).toPath()));
            assertEquals(SdkTestSupport.segment(i).length, segments.get(i).getCurrentSize(), 0.1);
        }
        assertEquals(3 + 2, server.getRequestCount());
        ISegmentedAsset done = (ISegmentedAsset) virtuoso.getAssetManager().get(stored.getId());
        assertEquals(10, done.getDownloadStatus());
        assertEquals(1000 + 1500 + 2000, done.getCurrentSize(), 0.1);
        assertTrue(done.getCompletionTime() > 0);
        assertEquals(0, virtuoso.getAssetManager().getQueue().size());
    }

    @Test
    public void segmentsListedFromTheServerRootAreDownloadedFromThere() throws Exception {
        // the media playlists list their segments by paths from the server's root, served only there
        final Dispatcher title = server.getDispatcher();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String path = request.getPath();
                if (path.endsWith("/index.m3u8")) {
                    return new MockResponse().setBody(SdkTestSupport.media("/title/seg"));
                }
                return path.endsWith(".ts") && !path.matches("/title/seg\\d\\.ts") ? new MockResponse().setResponseCode(404) : title.dispatch(request);
            }
        });
        ISegmentedAsset queued = SdkTestSupport.queueTitle(virtuoso, server.url("/title/master.m3u8").url());
        IEngVSegmentedFile stored = (IEngVSegmentedFile) virtuoso.getAssetManager().get(queued.getId());

        downloadBehindLicenceCheck(service.get(), stored);

        List<ISegment> segments = ((ISegmentedAsset) virtuoso.getAssetManager().get(stored.getId()))
                .getSegments(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) {
            assertEquals(10, segments.get(i).getDownloadStatus());
            assertArrayEquals(SdkTestSupport.segment(i), Files.readAllBytes(new File(segments.get(i).getFilePath()).toPath()));
        }
    }
}
