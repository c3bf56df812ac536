package nz.co.solrovik.vod.ui.watchlist;

import nz.co.solrovik.vod.auth.WatchListData;
import nz.co.solrovik.vod.data.model.Content;

/**
 * A watchlisted title: the catalogue content together with its watchlist entry.
 */
public class WatchlistContentItem {

    private final Content content;
    private final WatchListData watchListData;

    public WatchlistContentItem(Content content, WatchListData watchListData) {
        this.content = content;
        this.watchListData = watchListData;
    }

    public Content getContent() {
        return content;
    }

    public WatchListData getWatchListData() {
        return watchListData;
    }
}
