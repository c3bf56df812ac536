package nz.co.solrovik.vod.ui.watchlist;

import nz.co.solrovik.vod.auth.WatchListData;
import nz.co.solrovik.vod.data.model.Content;

/**
 * A watchlist title with its watchlist entry, so the list can be ordered by when it was added.
 */
public class WatchlistContentItem {

    private final Content content;
    final WatchListData watchListData;

    public WatchlistContentItem(Content content, WatchListData watchListData) {
        this.content = content;
        this.watchListData = watchListData;
    }

    public Content getContent() {
        return content;
    }
}
