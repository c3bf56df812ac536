package nz.co.solrovik.vod.ui.watchlist;

import java.util.Comparator;

/**
 * Orders watchlist titles by the time they were added (milliseconds), most recent first. An entry
 * without a readable time goes last.
 */
public class WatchlistContentComparator implements Comparator<WatchlistContentItem> {

    @Override
    public int compare(WatchlistContentItem first, WatchlistContentItem second) {
        return Long.compare(addedTime(second), addedTime(first));
    }

    private static long addedTime(WatchlistContentItem item) {
        try {
            return Long.parseLong(item.watchListData.getAdded());
        } catch (NumberFormatException e) {
            return Long.MIN_VALUE;
        }
    }
}
