/*
 * Plain holder for one catalogue item as decoded from the content feed, exposed through getters
 * only. The fields keep the feed's names, and @Keep stops the build from renaming them. Images and
 * episodes arrive nested as ImagesDTO and SubContentDTO. Nothing here gives the fields defaults,
 * so a field the feed leaves out keeps its Java default: null for objects and lists, 0 or false
 * for primitives.
 */
package nz.co.solrovik.vod.data.rest.dto;

import androidx.annotation.Keep;

import java.util.List;

/**
 * A catalogue item as the content feed sends it. Dates are ISO 8601 strings.
 */
@Keep
public class ContentDetailDTO {

    private String id;
    private String title;
    private String synopsis;
    private String channelNumber;
    private String type;
    private String duration;
    private String genre;
    /**
     * For example "PG" or "16-LV".
     */
    private String rating;
    private String section;
    private String addDate;
    /**
     * This is text, while SubContent keeps expiryDate as a Date, so storing it means parsing the
     * ISO 8601 string first.
     */
    private String expiryDate;
    /**
     * A number here while seasonNumber is text, which matches how SubContent stores the two.
     */
    private int episodeNumber;
    private String seasonNumber;
    private boolean isNew;
    private boolean wrap;
    private String mediaId;
    private String seriesTitle;
    private String subCode;
    private boolean isDownloadable;
    private String manifestUrl;
    private List<String> stars;
    private List<String> directors;
    private ImagesDTO images;
    private List<SubContentDTO> subContent;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSynopsis() {
        return synopsis;
    }

    public String getChannelNumber() {
        return channelNumber;
    }

    public String getType() {
        return type;
    }

    public String getDuration() {
        return duration;
    }

    public String getGenre() {
        return genre;
    }

    public String getRating() {
        return rating;
    }

    public String getSection() {
        return section;
    }

    public String getAddDate() {
        return addDate;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public int getEpisodeNumber() {
        return episodeNumber;
    }

    public String getSeasonNumber() {
        return seasonNumber;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isWrap() {
        return wrap;
    }

    public String getMediaId() {
        return mediaId;
    }

    public String getSeriesTitle() {
        return seriesTitle;
    }

    public String getSubCode() {
        return subCode;
    }

    public boolean isDownloadable() {
        return isDownloadable;
    }

    public String getManifestUrl() {
        return manifestUrl;
    }

    public List<String> getStars() {
        return stars;
    }

    public List<String> getDirectors() {
        return directors;
    }

    public ImagesDTO getImages() {
        return images;
    }

    public List<SubContentDTO> getSubContent() {
        return subContent;
    }
}
