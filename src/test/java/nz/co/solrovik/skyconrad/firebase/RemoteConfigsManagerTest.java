package nz.co.solrovik.skyconrad.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import firebase.FirebaseServers;

import java.util.ArrayList;
import java.util.List;

import nz.co.solrovik.skyconrad.AppFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Remote Config as the application's start runs it (SkyEPGApplication.initRemoteConfigs): the sync fetches the
 * values of the Firebase project, here the Firebase servers stand-in's template, and puts them in force; when
 * the fetch fails, the values the app ships stay.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigsManagerTest {

    private static List<Object> sync() {
        List<Object> outcome = new ArrayList<>();
        RemoteConfigsManager.INSTANCE.syncRemoteConfigs().subscribe(outcome::add, outcome::add);
        AppFlow.idleUntil(() -> !outcome.isEmpty());
        return outcome;
    }

    @Test
    public void syncPutsTheFetchedValuesInForce() {
        FirebaseServers servers = FirebaseServers.startForApp();
        try {
            assertEquals(RemoteConfigsManager.INSTANCE, sync().get(0));
            // The hours an expired download is kept, which the catalogue sync reads: the template's, not the shipped 48.
            assertEquals(24, RemoteConfigsManager.INSTANCE.getConfigInt("expired_download_duration"));
        } finally {
            servers.shutdown();
            // The library keeps the activated values for the process; the next test starts as a new install.
            Task<Void> reset = FirebaseRemoteConfig.getInstance().reset();
            AppFlow.idleUntil(reset::isComplete);
        }
    }

    @Test
    public void failedFetchLeavesTheShippedValuesInForce() {
        assertTrue(sync().get(0) instanceof Exception);

        assertEquals(48, RemoteConfigsManager.INSTANCE.getConfigInt("expired_download_duration"));
        assertEquals("", RemoteConfigsManager.INSTANCE.getConfigString("briridor_url"));
        // the library took every entry of the shipped defaults
        assertFalse(ShadowLog.getLogsForTag("FirebaseRemoteConfig").stream().anyMatch(log -> log.msg.contains("defaults XML")));
    }
}
