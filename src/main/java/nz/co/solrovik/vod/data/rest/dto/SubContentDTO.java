/*
 * Exposes one episode's fields through getters only, with no setters and no constructor that sets
 * anything, so its values are filled from outside the class. @Keep stops code shrinking from
 * removing or renaming the fields and getters.
 */
package nz.co.solrovik.vod.data.rest.dto;

import androidx.annotation.Keep;

/**
 * An episode of a catalogue item. Dates are ISO 8601 strings.
 */
@Keep
public class SubContentDTO {

    private String id;
    private String seriesTitle;
    /**
     * A primitive, so an episode whose number was never set reads 0, while seasonNumber is a
     * String and reads null in the same case.
     */
    private int episodeNumber;
    private String episodeTitle;
    private String seasonNumber;
    private String episodeSynopsis;
    private String rating;
    private String duration;
    /**
     * isNew and isDownloadable are primitives, so an unset value reads false.
     */
    private boolean isNew;
    private String addDate;
    private String expiryDate;
    private String mediaId;
    private boolean isDownloadable;
    private String manifestUrl;

    public String getId() {
        return id;
    }

    public String getSeriesTitle() {
        return seriesTitle;
    }

    public int getEpisodeNumber() {
        return episodeNumber;
    }

    public String getEpisodeTitle() {
        return episodeTitle;
    }

    public String getSeasonNumber() {
        return seasonNumber;
    }

    public String getEpisodeSynopsis() {
        return episodeSynopsis;
    }

    public String getRating() {
        return rating;
    }

    public String getDuration() {
        return duration;
    }

    public boolean isNew() {
        return isNew;
    }

    public String getAddDate() {
        return addDate;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getMediaId() {
        return mediaId;
    }

    public boolean isDownloadable() {
        return isDownloadable;
    }

    public String getManifestUrl() {
        return manifestUrl;
    }
}
