/*
 * An empty event object; only its type carries meaning to whoever receives it.
 */
package nz.co.solrovik.vod.data.sync;

public class WatchlistUpdateEvent {
    public WatchlistUpdateEvent() {
    }
}
