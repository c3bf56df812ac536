package nz.co.solrovik.vod.download2go;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.briridor.virtuososdk.SdkTestSupport;
import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Virtuoso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.Backend;
import nz.co.solrovik.skyconrad.AppFlow;
import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.registration.LoginActivity;
import nz.co.solrovik.vod.data.dao.ContentDao;
import nz.co.solrovik.vod.ui.programdetails.ProgramDetailsActivity;

/** The download jobs as the signed-in viewer reaches them, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    private Backend backend;
    private LoginActivity from;

    @Before
    public void signIn() {
        backend = Backend.startForApp();
        from = AppFlow.signIn();
        SdkTestSupport.onWifiWithFreeSpace();
        AppFlow.idleUntil(() -> new ContentDao().viewById("M1002") != null);
    }

    @After
    public void stopBackend() {
        backend.shutdown();
    }

    private ProgramDetailsActivity details(String contentId) {
        ProgramDetailsActivity.push(from, contentId);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(ProgramDetailsActivity.class, intent).setup().get();
    }

    /** The asset the app's download call stored for the title, once the SDK has queued it. */
    private static ISegmentedAsset queuedAsset(Virtuoso virtuoso, String contentId) {
        return AppFlow.await(() -> {
            List<?> found = virtuoso.getAssetManager().getByAssetId(contentId);
            return found.isEmpty() || ((ISegmentedAsset) found.get(0)).getDownloadStatus() != 1 ? null : (ISegmentedAsset) found.get(0);
        });
    }

    @Test
    public void downloadOnTheDetailsScreenQueuesTheTitleAndStopsAtTheLicenceCheck() throws Exception {
        ProgramDetailsActivity screen = details("M1002");
        screen.findViewById(R.id.download_button).performClick();

        // the MPX token and the title's DRM licence come first, then the SDK parses the backend's
        // manifest into a queued asset
        Virtuoso virtuoso = new Virtuoso(RuntimeEnvironment.getApplication());
        ISegmentedAsset asset = queuedAsset(virtuoso, "M1002");
        assertEquals(backend.url() + "/files/streams/download.m3u8", asset.getAssetURL());
        assertEquals(1, asset.getTotalSegments());
        assertEquals(1, virtuoso.getAssetManager().getQueue().size());

        // the SDK licence the backplane would issue is missing: the engine reports the
        // authentication failure (6) and downloads nothing
        IService service = virtuoso.getService();
        service.bind();
        AppFlow.idleUntil(() -> status(service) == 6);
        View state = screen.findViewById(R.id.downloadStateView);
        AppFlow.idleUntil(() -> state.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.download_button).getVisibility());
        // the only queued download, with nothing downloaded, shows as paused
        assertEquals(View.VISIBLE, state.findViewById(R.id.download_paused_button).getVisibility());
        ISegmentedAsset stored = (ISegmentedAsset) virtuoso.getAssetManager().get(asset.getId());
        assertEquals(1, stored.getDownloadStatus());
        assertEquals(0, stored.getTotalSegmentsComplete());
        service.unbind();
    }

    private static int status(IService service) {
        try {
            return service.getStatus();
        } catch (Exception e) {
            return -1;
        }
    }
}
