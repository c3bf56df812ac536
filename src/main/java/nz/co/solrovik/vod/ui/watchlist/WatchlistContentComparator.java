package nz.co.solrovik.vod.ui.watchlist;

import java.util.Comparator;

/**
 * Orders the watchlist by the time each title was added, the most recent first. The added time is
 * the epoch milliseconds the app sends when it adds a title; an entry without one goes last.
 */
public class WatchlistContentComparator implements Comparator<WatchlistContentItem> {

    @Override
    public int compare(WatchlistContentItem first, WatchlistContentItem second) {
        return Long.compare(addedMillis(second), addedMillis(first));
    }

    private static long addedMillis(WatchlistContentItem item) {
        String added = item.getWatchListData().getAdded();
        try {
            return added != null ? Long.parseLong(added.trim()) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
