/*
 * Realm-persisted playback position for one piece of content, storing its season, when it was
 * added and last updated, the position reached and the total length, plus flags for soft deletion
 * and sync state. Only the two public flags can change after construction, and setSynced is the
 * one setter.
 */
package nz.co.solrovik.vod.data.model;

import androidx.annotation.NonNull;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

@RealmClass
public class Bookmark extends RealmObject {

    /**
     * Primary key, so at most one bookmark per content item is stored.
     */
    @PrimaryKey
    private String contentId;
    private String seasonId;
    private long addedTimestamp;
    private long updatedTimestamp;
    private long time;
    private long duration;
    /**
     * Public as well as readable through isDeleted(), so callers set it directly; there is no
     * setter.
     */
    public boolean isDeleted;
    public boolean isSynced;

    public Bookmark() {
    }

    /**
     * New bookmarks always start neither deleted nor synced.
     */
    public Bookmark(String contentId, String seasonId, long addedTimestamp,
                    long updatedTimestamp, long time, long duration) {
        this.contentId = contentId;
        this.seasonId = seasonId;
        this.addedTimestamp = addedTimestamp;
        this.updatedTimestamp = updatedTimestamp;
        this.time = time;
        this.duration = duration;
        this.isDeleted = false;
        this.isSynced = false;
    }

    public String getContentId() {
        return contentId;
    }

    public String getSeasonId() {
        return seasonId;
    }

    public long getUpdatedTimestamp() {
        return updatedTimestamp;
    }

    public long getAddedTimestamp() {
        return addedTimestamp;
    }

    public long getTime() {
        return time;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public boolean isSynced() {
        return isSynced;
    }

    public void setSynced(boolean synced) {
        this.isSynced = synced;
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out both timestamps and isDeleted.
        return "contentId = " + contentId +
                ", seasonId = " + seasonId +
                ", time = " + time +
                ", duration = " + duration +
                ", isSynced = " + isSynced;
    }
}
