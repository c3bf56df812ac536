package nz.co.solrovik.skyconrad.features.start.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import nz.co.solrovik.skyconrad.AppFlow;
import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.registration.LoginActivity;
import nz.co.solrovik.skyconrad.views.TintedImageView;

@RunWith(RobolectricTestRunner.class)
public class PromoActivityTest {

    private Backend backend;

    @Before
    public void startBackend() {
        backend = Backend.startForApp();
    }

    @After
    public void stopBackend() {
        backend.shutdown();
    }

    @Test
    public void splashLoadsTheStartUpDataThenOpensSignInWhenSignedOut() {
        AppFlow.installProviders();
        PromoActivity splash = Robolectric.buildActivity(PromoActivity.class).setup().get();
        assertNotNull(((TintedImageView) splash.findViewById(R.id.goLoadingLogo)).getDrawable());
        assertNotNull(((TintedImageView) splash.findViewById(R.id.goLoadingG)).getDrawable());

        Intent next = AppFlow.followSplash(splash);

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
