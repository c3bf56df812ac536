/*
 * Realm-persisted TV guide event, written through setters and read back by EpgDao. EpgDao's window
 * query matches on channelNumber, start, end and isDeleted by field name, so those fields must
 * keep their names and formats. Genres are held in a list of StringWrapper rows, and that list is
 * created on first use.
 */
package nz.co.solrovik.vod.data.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

/**
 * A TV guide event as stored by EpgSync. start and end are seconds since the epoch.
 */
@RealmClass
public class Event extends RealmObject {

    /**
     * Primary key, so at most one event is stored per id.
     */
    @PrimaryKey
    private String id;
    /**
     * Zero-padded to three digits, e.g. "007".
     */
    private String channelNumber;
    /**
     * EpgDao keeps an event when start is at or before the window end and end is after the window
     * start. For a window from 100 to 200, an event from 150 to 250 matches, but one from 50 to
     * 100 does not.
     */
    private int start;
    private int end;
    private String title;
    private String synopsis;
    private String rating;
    private String seriesId;
    private RealmList<StringWrapper> realmGenres;
    private long lastLocalUpdate;
    /**
     * EpgDao returns only events that have this flag set to false.
     */
    private boolean isDeleted;

    /**
     * Realm needs a no-argument constructor to build instances.
     */
    public Event() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * EpgDao matches this value as exact text, so a lookup for channel "7" finds nothing stored as
     * "007".
     */
    public String getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(String channelNumber) {
        this.channelNumber = channelNumber;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSynopsis() {
        return synopsis;
    }

    public void setSynopsis(String synopsis) {
        this.synopsis = synopsis;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public RealmList<StringWrapper> getRealmGenres() {
        // Created on first use so EpgSync can add genres to a new event.
        if (realmGenres == null) {
            realmGenres = new RealmList<>();
        }
        return realmGenres;
    }

    public void setLastLocalUpdate(long lastLocalUpdate) {
        this.lastLocalUpdate = lastLocalUpdate;
    }
}
