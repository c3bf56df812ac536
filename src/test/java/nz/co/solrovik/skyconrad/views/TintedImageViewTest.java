package nz.co.solrovik.skyconrad.views;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.utils.NotificationCenter;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SettingSharedPrefData;

/**
 * The app's tint colour: each change steps to the next of the six colours, after the last back to
 * the first, is kept for the next start, and tells the screens that draw with it.
 */
@RunWith(RobolectricTestRunner.class)
public class TintedImageViewTest implements NotificationCenter.NotificationCenterObserver {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theColourStepsOnWrapsAndIsAnnounced() {
        List<String> announced = new ArrayList<>();
        int[] callbacks = {0};
        NotificationCenter.addObserver(this, app.getString(R.string.chnage_colour_notfication), (name, params) -> announced.add(name));

        SettingSharedPrefData.saveTintColor(app, 4);
        TintedImageView.incrementTintColor(app, () -> callbacks[0]++);
        assertEquals(5, SettingSharedPrefData.loadTintColor(app));
        assertEquals(ContextCompat.getColor(app, R.color.clockworkorange), TintedImageView.getCurrentTintColor());

        TintedImageView.incrementTintColor(app, () -> callbacks[0]++);
        assertEquals(0, SettingSharedPrefData.loadTintColor(app));
        assertEquals(ContextCompat.getColor(app, R.color.pink_panther), TintedImageView.getCurrentTintColor());
        // An index saved by another version falls back to the first colour.
        assertEquals(TintedImageView.tintColorForIndex(app, 0), TintedImageView.tintColorForIndex(app, 9));

        assertEquals(2, announced.size());
        assertEquals(2, callbacks[0]);
        NotificationCenter.removeObserver(this);
    }
}
