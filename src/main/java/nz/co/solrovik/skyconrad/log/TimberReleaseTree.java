/*
 * Timber tree that sends ERROR and ASSERT messages to LogUtils.logException and drops lower
 * priorities; the tag is ignored.
 */
package nz.co.solrovik.skyconrad.log;

import android.util.Log;

import androidx.annotation.Nullable;

import nz.co.solrovik.skyconrad.utils.LogUtils;

import timber.log.Timber;

public class TimberReleaseTree extends Timber.Tree {
    // Only errors and above are reported
    @Override
    public void log(int priority, @Nullable String tag, @Nullable String message, @Nullable Throwable t) {
        if (priority != Log.VERBOSE && priority != Log.DEBUG && priority != Log.INFO && priority != Log.WARN) {
            // Without a throwable, the message is wrapped in a new Exception, so the report still
            // carries a stack trace taken at this point.
            if (t == null) {
                LogUtils.logException(new Exception(message));
            } else {
                LogUtils.logException(t);
            }
        }
    }
}
