package nz.co.solrovik.vod.data.dao;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import nz.co.solrovik.vod.auth.WatchListData;
import nz.co.solrovik.vod.data.model.Content;
import nz.co.solrovik.vod.data.model.HomeFeedDetail;
import nz.co.solrovik.vod.ui.catchupfilter.FilterData;

/**
 * Dao class for Content model.
 */
public class ContentDao extends GenericDao<Content> {

    /**
     * Sort indexes of the content filter view: latest, last chance, A-Z and Z-A.
     */
    private static final int SORT_LATEST = 0;
    private static final int SORT_LAST_CHANCE = 1;
    private static final int SORT_A_Z = 2;

    /**
     * step1Index of each filter category, as VodFilterActivity builds them.
     */
    private static final int FILTER_GENRE = 0;
    private static final int FILTER_CHANNELS = 1;
    private static final int FILTER_RATING = 2;

    public ContentDao() {
        super(Content.class);
    }

    /**
     * Deletes the content whose expiry date has passed. Items without an expiry date (such as the
     * view-more items of the home rails) are kept.
     */
    public void deleteAllInvalidContent() {
        try (Realm realm = openRealm()) {
            realm.executeTransaction(r -> r.where(modelClass)
                    .lessThan("expiryDate", new Date())
                    .findAll()
                    .deleteAllFromRealm());
        }
    }

    /**
     * @return every content not marked as deleted.
     */
    public RealmResults<Content> getAllContent() {
        return query().findAll();
    }

    /**
     * @return the given contents that are on the watchlist.
     */
    public Collection<Content> getWatchListContent(List<Content> contents, List<WatchListData> watchlist) {
        List<String> assetIds = new ArrayList<>();
        for (WatchListData item : watchlist) {
            assetIds.add(item.getAssetId());
        }
        List<Content> found = new ArrayList<>();
        for (Content content : contents) {
            if (assetIds.contains(content.getId())) {
                found.add(content);
            }
        }
        return found;
    }

    /**
     * Contents of a section (every section for Content.ALL_CONTENT_SECTION), narrowed by the
     * selected filters and ordered by the sort index of the content filter view.
     */
    public RealmResults<Content> getContents(String section, int sortIndex, ArrayList<FilterData> filters) {
        RealmQuery<Content> query = query();
        if (!Content.ALL_CONTENT_SECTION.equals(section)) {
            query.equalTo(Content.SECTION_FIELD, section);
        }
        if (filters != null) {
            for (FilterData filter : filters) {
                applyFilter(query, filter);
            }
        }
        switch (sortIndex) {
            case SORT_LATEST:
                query.sort("addDate", Sort.DESCENDING);
                break;
            case SORT_LAST_CHANCE:
                query.sort("expiryDate", Sort.ASCENDING);
                break;
            case SORT_A_Z:
                query.sort("title", Sort.ASCENDING);
                break;
            default:
                query.sort("title", Sort.DESCENDING);
                break;
        }
        return query.findAll();
    }

    /**
     * An empty value (no genre, no rating, no channel) selects everything.
     */
    private static void applyFilter(RealmQuery<Content> query, FilterData filter) {
        Object value = filter.getFilterData();
        switch (filter.getStep1Index()) {
            case FILTER_GENRE:
                if (value instanceof String && !((String) value).isEmpty()) {
                    query.equalTo(Content.GENRE_FIELD, (String) value);
                }
                break;
            case FILTER_CHANNELS:
                if (value instanceof String[] && ((String[]) value).length > 0) {
                    query.in("channelNumber", (String[]) value);
                }
                break;
            case FILTER_RATING:
                if (value instanceof String && !((String) value).isEmpty()) {
                    query.equalTo("ratingForFilter", (String) value);
                }
                break;
            default:
                break;
        }
    }

    /**
     * @return the other contents of the channel, the given one left out.
     */
    public RealmResults<Content> getAllContentBySameChannelId(String channelNumber, String excludeId) {
        return query().equalTo("channelNumber", channelNumber)
                .notEqualTo("id", excludeId)
                .equalTo("isViewMore", false)
                .findAll();
    }

    /**
     * @return the genres of the section's contents, each once, in alphabetical order.
     */
    public ArrayList<String> getAllDisinctGenres(String section) {
        TreeSet<String> genres = new TreeSet<>();
        for (Content content : query().equalTo(Content.SECTION_FIELD, section).findAll()) {
            if (content.getGenre() != null && !content.getGenre().isEmpty()) {
                genres.add(content.getGenre());
            }
        }
        return new ArrayList<>(genres);
    }

    /**
     * @return the contents of a home rail in the order of its id list; ids that are not stored are
     * left out.
     */
    public ArrayList<Content> getContentsFeed(HomeFeedDetail homeFeedDetail) {
        ArrayList<Content> contents = new ArrayList<>();
        String ids = homeFeedDetail.getFeedContentIDString();
        if (ids == null || ids.isEmpty()) {
            return contents;
        }
        for (String id : ids.split(",")) {
            Content content = viewById(id);
            if (content != null) {
                contents.add(content);
            }
        }
        return contents;
    }

    /**
     * @return the downloadable contents of every section, filtered and sorted as getContents does.
     */
    public List<Content> getDownloadableContent(int sortIndex, ArrayList<FilterData> filters) {
        List<Content> downloadable = new ArrayList<>();
        for (Content content : getContents(Content.ALL_CONTENT_SECTION, sortIndex, filters)) {
            if (content.isDownloadable()) {
                downloadable.add(content);
            }
        }
        return downloadable;
    }
}
