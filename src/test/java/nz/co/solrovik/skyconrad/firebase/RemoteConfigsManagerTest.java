package nz.co.solrovik.skyconrad.firebase;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import nz.co.solrovik.skyconrad.AppFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Remote Config as the application's start runs it: the values the app ships are in force, and
 * the fetch's outcome reaches the caller (the Firebase servers can't be had here, so it fails and
 * the shipped values stay).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigsManagerTest {

    @Test
    public void syncPutsTheShippedValuesInForce() {
        List<Object> outcome = new ArrayList<>();
        RemoteConfigsManager.INSTANCE.syncRemoteConfigs().subscribe(outcome::add, outcome::add);
        AppFlow.idleUntil(() -> !outcome.isEmpty());

        // The hours an expired download is kept, which the catalogue sync reads.
        assertEquals(48, RemoteConfigsManager.INSTANCE.getConfigInt("expired_download_duration"));
        assertEquals("", RemoteConfigsManager.INSTANCE.getConfigString("briridor_url"));
    }
}
