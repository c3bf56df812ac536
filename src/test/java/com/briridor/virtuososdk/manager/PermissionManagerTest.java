/*
 * Checks the verdicts PermissionManager.canPlay gives for a set of times, a saved authentication
 * status and a file on disk, along with the helpers getFileSize and effectiveExpiry. All calls
 * share one PermissionManager and the provider set up before each test. Times are epoch seconds
 * taken from one clock reading per test, so each case places its window relative to now.
 */
package com.briridor.virtuososdk.manager;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.briridor.virtuososdk.SdkTestSupport;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The rules by which PermissionManager lets a downloaded asset play. */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private static final String A = SdkTestSupport.AUTHORITY;
    private final PermissionManager pm = new PermissionManager();
    private Context context;
    private long now;

    @Before
    public void setUp() {
        SdkTestSupport.setUpProvider();
        context = RuntimeEnvironment.getApplication();
        // Seconds, not milliseconds, because the windows below are written in seconds: 3600 is one
        // hour and 172800 is two days.
        now = System.currentTimeMillis() / 1000;
    }

    /**
     * Fixes the last two arguments at -1 and an empty path, the pair that
     * downloadedFileMustExistWithItsSize replaces with a real size and file.
     */
    private int canPlay(long ead, long eap, long start, long end, long completed, long firstPlay) {
        return pm.canPlay(context, A, ead, eap, start, end, completed, firstPlay, -1, "");
    }

    @Test
    public void playbackWindowsAndExpiry() {
        assertEquals(PermissionManager.Permission.ACCESS_ALLOWED, canPlay(3600, 3600, now - 10, now + 100, now - 10, now - 5));
        // A window that opens 100 s from now is refused as outside the window, while on the next
        // line a window that closed 100 s ago is refused as expired.
        assertEquals(PermissionManager.Permission.ACCESS_DENIED_WINDOW, canPlay(-1, -1, now + 100, now + 200, 0, 0));
        assertEquals(PermissionManager.Permission.ACCESS_DENIED_EXPIRED, canPlay(-1, -1, now - 200, now - 100, 0, 0));
        // an hour after download, with the download window an hour long
        assertEquals(PermissionManager.Permission.ACCESS_DENIED_EXPIRED, canPlay(3600, -1, 0, now + 100, now - 3600, 0));
        // two days after first play, with the play window two days long
        assertEquals(PermissionManager.Permission.ACCESS_DENIED_EXPIRED, canPlay(-1, 172800, 0, now + 100, 0, now - 172800));
        // unset windows (-1 or Long.MAX_VALUE) never expire
        assertEquals(PermissionManager.Permission.ACCESS_ALLOWED, canPlay(Long.MAX_VALUE, -1, 0, now + 100, 1, 1));
    }

    @Test
    public void endedSessionDeniesPlayback() {
        // The status is saved through the settings for the same authority and then read by the
        // same pm. Saving 2 turns the next call into ACCESS_DENIED_MOFF, and saving -2 turns it
        // back to allowed.
        BackplaneSettings.getInstance(context, A).setAuthenticationStatus(2).save();
        assertEquals(PermissionManager.Permission.ACCESS_DENIED_MOFF, canPlay(-1, -1, 0, now + 100, 0, 0));
        BackplaneSettings.getInstance(context, A).setAuthenticationStatus(-2).save();
        assertEquals(PermissionManager.Permission.ACCESS_ALLOWED, canPlay(-1, -1, 0, now + 100, 0, 0));
    }

    @Test
    public void downloadedFileMustExistWithItsSize() throws Exception {
        File f = new File(context.getFilesDir(), "asset.bin");
        String path = f.getAbsolutePath();
        assertEquals(PermissionManager.Permission.ACCESS_DENIED_DOES_NOT_EXIST, pm.canPlay(context, A, -1, -1, 0, now + 100, 0, 0, 4, path));
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{1, 2, 3});
        }
        // Three bytes on disk against an expected 4 give FILE_SIZE, and expecting 3 on the next
        // line passes.
        assertEquals(PermissionManager.Permission.ACCESS_DENIED_FILE_SIZE, pm.canPlay(context, A, -1, -1, 0, now + 100, 0, 0, 4, path));
        assertEquals(PermissionManager.Permission.ACCESS_ALLOWED, pm.canPlay(context, A, -1, -1, 0, now + 100, 0, 0, 3, path));
        // only a complete download (status 10) has a size to check
        assertEquals(-1, pm.getFileSize(2, 4, 3), 0);
        // With status 10, the second argument (4) comes back rather than the third (3).
        assertEquals(4, pm.getFileSize(10, 4, 3), 0);
    }

    @Test
    public void effectiveExpiryIsTheEarliestLimit() {
        // Each expected result is the smallest of 1000+500, 1200+100 and 2000 that the inputs
        // leave set. Here that is 1300; with 1200 zeroed it is 1500; with 500 zeroed too it is
        // 2000; with 1000, 1200 and 2000 all zero it is Long.MAX_VALUE.
        assertEquals(1300, PermissionManager.effectiveExpiry(1000, 1200, 2000, 500, 100));
        assertEquals(1500, PermissionManager.effectiveExpiry(1000, 0, 2000, 500, 100));
        assertEquals(2000, PermissionManager.effectiveExpiry(1000, 0, 2000, 0, 100));
        assertEquals(Long.MAX_VALUE, PermissionManager.effectiveExpiry(0, 0, 0, 500, 100));
    }
}
