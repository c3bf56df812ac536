/*
 * Routes each message to an optional custom logger, and to the Android log under tag Youbora when
 * its level is within the current debug level. Levels rise with verbosity from silent to HTTP
 * requests. The level and logger are static, so changing either affects every caller in the
 * process.
 */
package com.npaw.youbora.youboralib.utils;

import android.util.Log;

public class YBLog {

    public static final int YBLogLevelSilent = 0;
    public static final int YBLogLevelError = 1;
    public static final int YBLogLevelWarning = 2;
    public static final int YBLogLevelLifeCycle = 3;
    public static final int YBLogLevelDebug = 4;
    public static final int YBLogLevelHTTPRequests = 5;

    /**
     * Starts at warning, so errors and warnings reach the Android log while lifecycle, debug and
     * request messages need a higher level.
     */
    private static int debugLevel = YBLogLevelWarning;

    private static YouboraLogger logger;

    public interface YouboraLogger {
        void logYouboraMessage(String message, int level);
    }

    public static void reportLogMessage(int messageLevel, String message) {
        // The custom logger receives every message, whatever the debug level.
        if (logger != null) {
            logger.logYouboraMessage(message, messageLevel);
        }
        if (debugLevel >= messageLevel) {
            // A level outside one to five passes the check but matches no case, so only the custom
            // logger sees it; e.g. level 0 at debug level 2.
            switch (messageLevel) {
                case YBLogLevelError:
                    Log.e("Youbora", message);
                    break;
                case YBLogLevelWarning:
                    Log.w("Youbora", message);
                    break;
                case YBLogLevelLifeCycle:
                    Log.i("Youbora", message);
                    break;
                case YBLogLevelDebug:
                    Log.d("Youbora", message);
                    break;
                case YBLogLevelHTTPRequests:
                    Log.v("Youbora", message);
                    break;
            }
        }
    }

    public static void error(String text) {
        reportLogMessage(YBLogLevelError, text);
    }

    public static void error(Exception e) {
        // Unlike the other helpers, this checks the level first, so at silent the custom logger
        // gets nothing either; otherwise the stack trace also goes to standard error.
        if (debugLevel >= YBLogLevelError) {
            reportLogMessage(YBLogLevelError, e.toString());
            e.printStackTrace();
        }
    }

    public static void warn(String text) {
        reportLogMessage(YBLogLevelWarning, text);
    }

    public static void notice(String text) {
        reportLogMessage(YBLogLevelLifeCycle, text);
    }

    public static void debug(String text) {
        reportLogMessage(YBLogLevelDebug, text);
    }

    public static void requestLog(String text) {
        reportLogMessage(YBLogLevelHTTPRequests, text);
    }

    public static int debugLevel() {
        return debugLevel;
    }

    public static void setDebugLevel(int debugLevel) {
        YBLog.debugLevel = debugLevel;
    }

    public static void setLogger(YouboraLogger youboraLogger) {
        // Null is ignored, so a set logger can be replaced but never cleared.
        if (youboraLogger != null) {
            logger = youboraLogger;
        }
    }
}
