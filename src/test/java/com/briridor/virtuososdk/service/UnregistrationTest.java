/*
 * Checks that unregistering removes every queued download and ends the registration. The test
 * queues a title from a mock server and asks the backplane to unregister. It then hands the
 * resulting start intent to the download service itself and polls until the saved authentication
 * status is -2. Only then does it check the asset records, the queue, the folder and the download
 * flag.
 */
package com.briridor.virtuososdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.briridor.virtuososdk.SdkTestSupport;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.URL;

import okhttp3.mockwebserver.MockWebServer;

/** Unregistering the device from the backplane removes its downloads (UnregistrationTask, run by the download service). */
@RunWith(RobolectricTestRunner.class)
public class UnregistrationTest {
    private MockWebServer server;
    private Virtuoso virtuoso;
    private ServiceController<VirtuosoService> engine;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.setUpProvider();
        server = SdkTestSupport.startTitleServer();
        virtuoso = new Virtuoso(RuntimeEnvironment.getApplication());
        virtuoso.startup(new URL("http://127.0.0.1:1/backplane"), "user", "device", "pub", "priv", null);
        engine = Robolectric.buildService(VirtuosoService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        engine.destroy();
        server.shutdown();
    }

    @Test
    public void unregisterDeletesEveryDownloadAndEndsTheRegistration() throws Exception {
        ISegmentedAsset asset = SdkTestSupport.queueTitle(virtuoso, server.url("/title/master.m3u8").url());
        // The folder is read now, since the asset record is gone once unregistering finishes.
        final File folder = new File(asset.getLocalBaseDir());

        virtuoso.getBackplane().unregister();
        // Robolectric records started services instead of running them, so the queue of start
        // intents is drained until the one whose action is the authority plus UNREGISTER.
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && !(SdkTestSupport.AUTHORITY + VirtuosoService.UNREGISTER).equals(started.getAction())) {
            // the start intents of startup come first
        }
        // Delivers that intent to the service by hand, with start id 2.
        engine.withIntent(started).startCommand(0, 2);

        // The test polls rather than checking at once; -2 is the status after which the checks
        // below are expected to hold.
        SdkTestSupport.runUntil(() -> BackplaneSettings.getInstance(RuntimeEnvironment.getApplication(), SdkTestSupport.AUTHORITY)
                .getAuthenticationStatus() == -2);
        assertNull(virtuoso.getAssetManager().get(asset.getUuid()));
        assertEquals(0, virtuoso.getAssetManager().getQueue().size());
        assertFalse(folder.exists());
        assertFalse(BackplaneSettings.getInstance(RuntimeEnvironment.getApplication(), SdkTestSupport.AUTHORITY).getDownloadEnabled());
    }
}
