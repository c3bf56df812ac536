/*
 * Base for sync jobs: subclasses implement sync and use the atomic syncing flag to skip a run
 * while one is flagged.
 */
package nz.co.solrovik.vod.data.sync;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ChildSync {

    private AtomicBoolean syncing = new AtomicBoolean(false);

    ChildSync() {
    }

    String typeName() {
        return getClass().getSimpleName();
    }

    boolean isSyncing() {
        return syncing.get();
    }

    void setSyncing(boolean syncing) {
        this.syncing.set(syncing);
    }

    abstract void sync();

}
