package nz.co.solrovik.vod.data.sync;

import android.util.Log;

import androidx.annotation.NonNull;

import dagger.internal.Preconditions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.greenrobot.eventbus.EventBus;

/**
 * Pre-prepared methods to update the status of a sync operation.
 */

final class Status {

    /**
     * Status of any sync status update.
     */
    @Target({
            // SyncStatus has no members; it only marks fields and parameters that hold a status
            // string such as IN-PROGRESS, COMPLETED or FAILED.
            ElementType.FIELD,
            ElementType.PARAMETER
    })
    @Retention(RetentionPolicy.RUNTIME)
    public @interface SyncStatus {}

    /**
     * Posts a notification to the bus that sync status has been updated.
     *
     * @param syncTag    String representing unique sync id.
     * @param syncStatus Status of the sync.
     */
    static void post(@NonNull String syncTag,
                         @SyncStatus
                         @NonNull String syncStatus) {
        // Posts on the default EventBus; the delivery thread follows each subscriber's thread
        // mode.
        EventBus.getDefault().post(new StatusEvent(syncTag, syncStatus));
    }

    /**
     * Value object to represent any update on sync status.
     */
    public static final class StatusEvent {

        @NonNull
        public final String syncTag;

        @SyncStatus
        @NonNull
        public final String syncStatus;

        StatusEvent(@NonNull String syncTag, @SyncStatus @NonNull String syncStatus) {
            // A null tag or status fails here with a NullPointerException carrying these messages.
            Preconditions.checkNotNull(syncTag, "SyncTag must not be null");
            Preconditions.checkNotNull(syncStatus, "SyncStatus must not be null");

            Log.d("Status", syncTag);

            this.syncTag = syncTag;
            this.syncStatus = syncStatus;
        }

        /**
         * Equality and hashCode use syncTag only, so two events for the same sync with different
         * statuses compare equal.
         */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            final StatusEvent other = (StatusEvent) obj;
            return this.syncTag.equals(other.syncTag);
        }

        @Override
        public int hashCode() {
            return syncTag.hashCode();
        }
    }
}
