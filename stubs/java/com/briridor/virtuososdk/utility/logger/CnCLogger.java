// Stand-in for the Virtuoso download SDK's logger CnCLogger: formats and writes to android.util.Log.
package com.briridor.virtuososdk.utility.logger;

import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.IllegalFormatException;

public final class CnCLogger {

    public static final CnCLogger Log = new CnCLogger();

    private static final String TAG = "Virtuoso";

    private CommonUtil.CnCLogLevel level = CommonUtil.CnCLogLevel.DEBUG;

    private CnCLogger() {
    }

    public boolean isLevel(CommonUtil.CnCLogLevel aLevel) {
        return level.ordinal() >= aLevel.ordinal();
    }

    public void setLevel(CommonUtil.CnCLogLevel aLevel) {
        level = aLevel;
    }

    private static String format(String message, Object... args) {
        if (message == null || args == null || args.length == 0 || message.indexOf('%') < 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (IllegalFormatException e) {
            return message;
        }
    }

    private static Throwable thrown(Object... args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    public void v(String message, Object... args) {
        if (isLevel(CommonUtil.CnCLogLevel.VERBOSE)) {
            android.util.Log.v(TAG, format(message, args), thrown(args));
        }
    }

    public void dev(String message, Object... args) {
        if (isLevel(CommonUtil.CnCLogLevel.VERBOSE)) {
            android.util.Log.v(TAG, format(message, args), thrown(args));
        }
    }

    public void d(String message, Object... args) {
        if (isLevel(CommonUtil.CnCLogLevel.DEBUG)) {
            android.util.Log.d(TAG, format(message, args), thrown(args));
        }
    }

    public void i(String message, Object... args) {
        android.util.Log.i(TAG, format(message, args), thrown(args));
    }

    public void w(String message, Object... args) {
        android.util.Log.w(TAG, format(message, args), thrown(args));
    }

    public void e(String message, Object... args) {
        android.util.Log.e(TAG, format(message, args), thrown(args));
    }

    /** Assert level: a condition the SDK cannot work under. */
    public void a(String message, Object... args) {
        android.util.Log.wtf(TAG, format(message, args), thrown(args));
    }
}
