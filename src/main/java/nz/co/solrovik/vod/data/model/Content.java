/*
 * Realm-persisted description of one catalogue item, keyed by a string id, holding display text,
 * artwork links, series and episode position, channel details, playback and download data, and
 * nested sub-content. Cast and crew exist twice: plain arrays that Realm skips and wrapped lists
 * that it stores. The fields lastLocalUpdate and isDeleted carry the sync bookkeeping that
 * GenericDao reads by field name. Stale records are flagged deleted in one step and physically
 * removed in a later one, and query() hides flagged records in between.
 */
package nz.co.solrovik.vod.data.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.util.Date;

@RealmClass
public class Content extends RealmObject {

    public static final String MOVIE_SECTION = "movies";
    public static final String KIDS_SECTION = "kids";
    public static final String SPORT_SECTION = "sport";
    public static final String TV_SHOW_SECTION = "tvshows";
    public static final String BOXSETS_SECTION = "boxsets";
    public static final String ALL_CONTENT_SECTION = "ALL";

    public static final String SEASON_TYPE = "season";


    public static final String CONTENT_TO_PLAY = "CONTENT_TO_PLAY";
    /**
     * These two strings equal the names of the section and genre fields, so they can be passed to
     * Realm queries; renaming either field without updating its constant makes such queries fail.
     */
    public static final String SECTION_FIELD = "section";
    public static final String GENRE_FIELD = "genre";


    /**
     * GenericDao.viewById looks records up by this field name, and copyToRealmOrUpdate replaces an
     * existing record with the same id instead of adding a second one.
     */
    @PrimaryKey
    private String id;
    private String title;
    private String duration;
    private String rating;
    private String synopsis;
    private String section;
    private String type;
    @Ignore
    private String[] stars;
    private RealmList<StringWrapper> realmStars;
    /**
     * Also not stored; realmDirectors is the persisted form and is filled separately.
     */
    @Ignore
    private String[] directors;
    private RealmList<StringWrapper> realmDirectors;
    private Date expiryDate;
    private Date addDate;
    private String genre;
    private boolean isNew;
    private boolean isViewMore;
    /**
     * Nested items saved along with this record; this may be null, because its getter has no
     * empty-list fallback.
     */
    private RealmList<SubContent> subContent;
    private String seriesTitle;

    private String mediaId;
    private String portraitImageURL;
    private String landscapeImageURL;

    private int episodeNumber;

    private String seasonNumber;
    private String channelLogoURL;
    private boolean wrap;
    private String subCode;
    /**
     * GenericDao.deleteAllNotUpdated flags every record whose value differs from the one passed
     * in, so after a refresh that stamps 500, a record still holding 480 gets isDeleted set.
     */
    private long lastLocalUpdate;
    /**
     * GenericDao reads this by name: query() and viewById(String) skip records where it is true,
     * and deleteAllMarkedAsDeleted removes them. Renaming it breaks those queries.
     */
    private boolean isDeleted;
    private String ratingForFilter;
    private String channelNumber;
    private boolean isDownloadable;
    private String manifestUrl;


    public Content() {
    }

    public String getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(String channelNumber) {
        this.channelNumber = channelNumber;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getSeasonNumber() {
        return seasonNumber;
    }

    public void setSeasonNumber(String seasonNumber) {
        this.seasonNumber = seasonNumber;
    }

    public int getEpisodeNumber() {
        return episodeNumber;
    }

    public void setEpisodeNumber(int episodeNumber) {
        this.episodeNumber = episodeNumber;
    }

    public boolean isWrap() {
        return wrap;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public String getChannelLogoURL() {
        return channelLogoURL;
    }

    public void setChannelLogoURL(String channelLogoURL) {
        this.channelLogoURL = channelLogoURL;
    }

    public String getPortraitImageURL() {
        return portraitImageURL;
    }

    public void setPortraitImageURL(String portraitImageURL) {
        this.portraitImageURL = portraitImageURL;
    }

    public String getLandscapeImageURL() {
        return landscapeImageURL;
    }

    public void setLandscapeImageURL(String landscapeImageURL) {
        this.landscapeImageURL = landscapeImageURL;
    }

    /**
     * Creates and keeps an empty list when none is stored, so callers can add to the returned list
     * without a null check.
     */
    public RealmList<StringWrapper> getRealmDirectors() {
        if (realmDirectors == null) {
            realmDirectors = new RealmList<>();
        }
        return realmDirectors;
    }

    public void setRealmDirectors(RealmList<StringWrapper> directors) {
        this.realmDirectors = directors;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public RealmList<SubContent> getSubContent() {
        return subContent;
    }

    public void setSubContent(RealmList<SubContent> subContent) {
        this.subContent = subContent;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getSynopsis() {
        return synopsis;
    }

    public void setSynopsis(String synopsis) {
        this.synopsis = synopsis;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String[] getDirectors() {
        return directors;
    }

    public void setDirectors(String[] directors) {
        this.directors = directors;
    }

    public Date getAddDate() {
        return addDate;
    }

    public void setAddDate(Date addDate) {
        this.addDate = addDate;
    }

    /**
     * Returns null for a record read back from Realm unless setStars was called on it, since the
     * array is not persisted.
     */
    public String[] getStars() {
        return stars;
    }

    public void setStars(String[] stars) {
        this.stars = stars;
    }

    /**
     * Same empty-list fallback as getRealmDirectors, so the result is never null.
     */
    public RealmList<StringWrapper> getRealmStars() {
        if (realmStars == null) {
            realmStars = new RealmList<>();
        }
        return realmStars;
    }

    public void setRealmStars(RealmList<StringWrapper> stars) {
        this.realmStars = stars;
    }

    public long getLastLocalUpdate() {
        return lastLocalUpdate;
    }

    /**
     * Must receive the same stamp that is later passed to deleteAllNotUpdated, or this record is
     * flagged as deleted.
     */
    public void setLastLocalUpdate(long lastLocalUpdate) {
        this.lastLocalUpdate = lastLocalUpdate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public boolean isViewMore() {
        return isViewMore;
    }

    public void setViewMore(boolean viewMore) {
        isViewMore = viewMore;
    }

    public String getSeriesTitle() {
        return seriesTitle;
    }

    public void setSeriesTitle(String seriesTitle) {
        this.seriesTitle = seriesTitle;
    }

    public String getSubCode() {
        return subCode;
    }

    public void setSubCode(String subCode) {
        this.subCode = subCode;
    }

    public String getRatingForFilter() {
        return ratingForFilter;
    }

    public void setRatingForFilter(String ratingForFilter) {
        this.ratingForFilter = ratingForFilter;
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

    public boolean isDeleted() {
        return isDeleted;
    }

    /**
     * Once saved with true, the record drops out of GenericDao.query() but stays stored until
     * deleteAllMarkedAsDeleted runs.
     */
    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }
}
