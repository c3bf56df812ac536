// Stand-in for the Virtuoso download SDK's DownloadSpec: the engine's thread counts, buffer and
// cache sizes and timeouts.
package com.briridor.virtuososdk.download;

import com.briridor.virtuososdk.database.impl.provider.Settings;

public final class DownloadSpec {
    private static final DownloadSpec INSTANCE = new DownloadSpec();

    private DownloadSpec() {
    }

    public static DownloadSpec Instance() {
        return INSTANCE;
    }

    /** Segments downloaded at once. */
    public int getMaxDownloadThreads(Settings settings) {
        return Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors()));
    }

    /** Threads that record progress; some of their tasks wait for others, so more than two. */
    public int getMinimumUpdateThreads() {
        return 4;
    }

    public int getBufferSize() {
        return 64 * 1024;
    }

    /** Milliseconds. */
    public int getSocketTimeout() {
        return 30000;
    }

    /** Milliseconds. */
    public int getConnectionReadTimeout() {
        return 30000;
    }

    /** Segments prepared ahead of the download threads. */
    public int getMaxPreparedThreads() {
        return 8;
    }

    /** Segments read from the database at a time. */
    public int getDownloadCacheSize() {
        return 100;
    }

    @Override
    public String toString() {
        return "DownloadSpec{buffer=" + getBufferSize() + ", prepared=" + getMaxPreparedThreads() + ", cache="
                + getDownloadCacheSize() + "}";
    }
}
