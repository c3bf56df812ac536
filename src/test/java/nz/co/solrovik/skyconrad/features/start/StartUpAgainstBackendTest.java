/*
 * Builds the start-up use case the way PromoActivityModule does, from the application component's
 * repositories and network check. It then runs initialise() to the end and collects every
 * PromoStates it emits. Against a running backend, start-up must leave the VODUtils URLs,
 * SkyConfigManager, VODChannelManager and MPXFeedManager holding the backend's line-up. Against a
 * stopped backend, the stream must end in an IOException. A further test checks that the
 * network-availability use case still serves a later subscriber after an earlier one is disposed.
 * Each test starts its own backend and shuts it down afterwards.
 */
package nz.co.solrovik.skyconrad.features.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import io.reactivex.disposables.Disposable;
import nz.co.solrovik.common.domain.usecase.IsNetworkAvailableUseCase;
import nz.co.solrovik.common.injection.component.ApplicationComponent;
import nz.co.solrovik.skyconrad.features.start.domain.usecase.PromoInitialiseUseCase;
import nz.co.solrovik.skyconrad.features.start.injection.PromoActivityModule;
import nz.co.solrovik.skyconrad.features.start.ui.model.PromoStates;
import nz.co.solrovik.skyconrad.managers.MPXFeedManager;
import nz.co.solrovik.skyconrad.managers.SkyConfigManager;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.VODUtils;
import nz.co.solrovik.vod.ui.managers.VODChannelManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The app's start-up chain (PromoInitialiseUseCaseImpl, as PromoActivity's module builds it from the application
 * component) run against the backend stand-in: the Tag Manager container points the app at the backend, and the
 * channel, config and MPX managers end up holding the backend's channels.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpAgainstBackendTest {

    private Backend backend;

    @Before
    public void startBackend() {
        // a device has an ANDROID_ID (Robolectric's has none)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "5f3c9a7e21b04d68");
        backend = Backend.startForApp();
    }

    @After
    public void stopBackend() {
        backend.shutdown();
    }

    /**
     * Builds a new use case on each call, while the repositories come from the one application
     * component that all tests share.
     */
    private PromoInitialiseUseCase startUpChain() {
        ApplicationComponent component = ((SkyEPGApplication) RuntimeEnvironment.getApplication()).getComponent();
        return new PromoActivityModule().providePromoInitUseCase(component.epgSettingsRepository(),
                component.settingsRepository(), component.downloadSettingsRepository(),
                component.configurationRepositroy(), component.isNetworkAvailableUseCase());
    }

    @Test
    public void startUpLoadsTheBackendsChannelsIntoTheManagers() {
        // The 30-second timeout turns a stalled step into a TimeoutException instead of a hang;
        // toList gathers every emitted state, and blockingGet waits for completion.
        List<PromoStates> states = startUpChain().initialise().timeout(30, TimeUnit.SECONDS).toList().blockingGet();

        assertTrue(states.toString(), states.contains(PromoStates.PROMO_CHANNELS));
        // first start: no terms accepted yet, so the terms come next
        assertEquals(PromoStates.PROMO_TERMS_CONDITION, states.get(states.size() - 1));

        // the container's URLs point at this backend
        assertEquals(backend.url() + "/mpx/token", VODUtils.MPXTokenUrl);
        // Both URLs must begin with this backend's base URL, so they were set during start-up
        // rather than built into the app.
        assertEquals(backend.url() + "/user/", VODUtils.userDataURL);

        // the line-up of the initialise call, in its order
        assertEquals("001,002,003,004", SkyConfigManager.getInstance().skyGoChannelIds);
        // Collects the ids in display order; the ordered list holds the four channels and then one
        // entry whose id is null.
        List<String> live = new ArrayList<>();
        for (VODChannelManager.SkyGoChannel channel : VODChannelManager.getInstance().getLiveChannelsListOrdered()) {
            live.add(channel.skyGOChannelID);
        }
        // the last entry is the TV guide tile
        assertEquals(List.of("001", "002", "003", "004"), live.subList(0, 4));
        assertNull(live.get(4));
        assertEquals("Harbour Sport", VODChannelManager.getInstance().getChannelName("003"));

        // the MPX feed: every channel with its stream selector on the backend, the promo image
        MPXFeedManager feed = MPXFeedManager.getInstance(RuntimeEnvironment.getApplication());
        // Comparing TreeSets checks the set of ids and ignores the dictionary's order.
        assertEquals(new TreeSet<>(List.of("001", "002", "003", "004")), new TreeSet<>(feed.mMPXChannelDataDictionary.keySet()));
        assertEquals(backend.url() + "/mpx/select/001?mbr=true", feed.mMPXChannelDataDictionary.get("001").getSkyStreamUrl());
        assertEquals(backend.url() + "/files/logo_002.png", feed.EPGImageUrlForChannelId("002"));
        assertEquals(backend.url() + "/files/promo_portrait.png", feed.mPortraitPromoImageUrl);
        assertTrue(states.contains(PromoStates.PROMO_PROMO_IMAGE));
        // highest channel order first
        assertEquals("004,003,002,001", feed.commaSeperatedChannelIds());
    }

    @Test
    public void theNewestNetworkWatchStillHearsChangesWhenAnEarlierOneEnds() {
        // Both subscriptions go to the same use case. The first is disposed and heard is cleared
        // to drop whatever arrived on subscribing, so exactly one true must come from the
        // simulated change.
        IsNetworkAvailableUseCase network = ((SkyEPGApplication) RuntimeEnvironment.getApplication()).getComponent().isNetworkAvailableUseCase();
        Disposable first = network.isNetworkAvailable().subscribe();
        List<Boolean> heard = new ArrayList<>();
        Disposable second = network.isNetworkAvailable().subscribe(heard::add);
        first.dispose();
        heard.clear();

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Fires onAvailable on each callback the shadow ConnectivityManager still holds, reaching
        // whichever callback serves the second subscriber.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        second.dispose();
        assertEquals(List.of(true), heard);
    }

    @Test
    public void startUpFailsWhenTheBackendCannotBeReached() {
        // The backend is stopped before start-up runs, so its first network request fails.
        backend.shutdown();

        // materialize turns the error into a notification, so blockingFirst returns it instead of
        // throwing. If the stream completes without an error, blockingFirst throws
        // NoSuchElementException instead.
        Throwable error = startUpChain().initialise().timeout(30, TimeUnit.SECONDS).materialize()
                .filter(notification -> notification.isOnError()).blockingFirst().getError();

        // The error text becomes the assertion message, so an unexpected type shows what it was.
        assertTrue(String.valueOf(error), error instanceof java.io.IOException);
    }
}
