// Stand-in for the Youbora library 6 log (com.npaw.youbora.lib6.YouboraLog). It hands each message to the library 5
// log of this tree, YBLog, which is the same logger under its older name.
package com.npaw.youbora.lib6;

import com.npaw.youbora.youboralib.utils.YBLog;

public final class YouboraLog {

    private YouboraLog() {
    }

    public static void setDebugLevel(Level level) {
        YBLog.setDebugLevel(level.ybLogLevel);
    }

    public static void debug(String message) {
        YBLog.debug(message);
    }

    /** Each level with YBLog's number for it. */
    public enum Level {
        SILENT(YBLog.YBLogLevelSilent),
        ERROR(YBLog.YBLogLevelError),
        WARNING(YBLog.YBLogLevelWarning),
        NOTICE(YBLog.YBLogLevelLifeCycle),
        DEBUG(YBLog.YBLogLevelDebug),
        VERBOSE(YBLog.YBLogLevelHTTPRequests);

        private final int ybLogLevel;

        Level(int ybLogLevel) {
            this.ybLogLevel = ybLogLevel;
        }
    }
}
