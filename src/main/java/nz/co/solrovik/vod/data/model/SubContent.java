/*
 * Realm-persisted episode record, filled through setters and read back through getters. Most
 * fields copy the feed's text unchanged; only expiryDate is held as a Date and episodeNumber as an
 * int, which are the forms a query can compare or order by value. The isNew and addDate fields
 * have setters but no getters in this class.
 */
package nz.co.solrovik.vod.data.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.util.Date;

/**
 * An episode of a season (a Content). It is stored with its Content, in the Content's subContent
 * list, and also found on its own by id through SubContentDao.
 */
@RealmClass
public class SubContent extends RealmObject {

    /**
     * Primary key. GenericDao queries it as "id".
     */
    @PrimaryKey
    private String id;
    private String seriesTitle;
    private String episodeTitle;
    private String episodeSynopsis;
    private String rating;
    /**
     * Held as an int, so ordering puts episode 2 before episode 10. By contrast, seasonNumber is
     * text, where "10" sorts before "2".
     */
    private int episodeNumber;
    private String seasonNumber;
    private String duration;
    private boolean isNew;
    /**
     * Kept as the feed sends it.
     */
    private String addDate;
    /**
     * Unlike addDate, this is a Date, so a query can compare it with the current time, as
     * ContentDao does for Content. It stays null if never set.
     */
    private Date expiryDate;
    private String mediaId;
    /**
     * GenericDao reads these two by field name, as on Content.
     */
    private long lastLocalUpdate;
    private boolean isDeleted;
    private boolean isDownloadable;
    private String manifestUrl;

    /**
     * Realm needs a no-argument constructor to build instances.
     */
    public SubContent() {
    }

    /**
     * Returns the primary key. At most one SubContent is stored per id, so the copy in a Content's
     * list and the one found by id are the same row.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSeriesTitle() {
        return seriesTitle;
    }

    public void setSeriesTitle(String seriesTitle) {
        this.seriesTitle = seriesTitle;
    }

    public String getEpisodeTitle() {
        return episodeTitle;
    }

    public void setEpisodeTitle(String episodeTitle) {
        this.episodeTitle = episodeTitle;
    }

    public String getEpisodeSynopsis() {
        return episodeSynopsis;
    }

    public void setEpisodeSynopsis(String episodeSynopsis) {
        this.episodeSynopsis = episodeSynopsis;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public int getEpisodeNumber() {
        return episodeNumber;
    }

    public void setEpisodeNumber(int episodeNumber) {
        this.episodeNumber = episodeNumber;
    }

    public String getSeasonNumber() {
        return seasonNumber;
    }

    public void setSeasonNumber(String seasonNumber) {
        this.seasonNumber = seasonNumber;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    /**
     * Writes isNew; the setter's name drops the "is", and this class has no getter for the flag.
     */
    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public void setAddDate(String addDate) {
        this.addDate = addDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public void setLastLocalUpdate(long lastLocalUpdate) {
        this.lastLocalUpdate = lastLocalUpdate;
    }

    public boolean isDownloadable() {
        return isDownloadable;
    }

    public void setDownloadable(boolean downloadable) {
        isDownloadable = downloadable;
    }

    public String getManifestUrl() {
        return manifestUrl;
    }

    public void setManifestUrl(String manifestUrl) {
        this.manifestUrl = manifestUrl;
    }
}
