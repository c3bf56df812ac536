package nz.co.solrovik.vod.data.dao;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import nz.co.solrovik.vod.data.model.Event;

/**
 * Dao class for the TV guide events. Times are seconds since the epoch; the events returned are
 * detached copies, so they can be read on any thread.
 */
public class EpgDao extends GenericDao<Event> {

    public EpgDao() {
        super(Event.class);
    }

    /**
     * @return the channel's events that are on air at some time from "from" to "to", by start time.
     * With from equal to to, the event on air at that moment.
     */
    public ArrayList<Event> getEventsBetweenDates(long from, long to, String channelId) {
        return getEventsBetweenDatesByChannelIds(from, to, new String[]{channelId});
    }

    /**
     * @return the events of the given channels that are on air at some time from "from" to "to",
     * by start time.
     */
    public ArrayList<Event> getEventsBetweenDatesByChannelIds(long from, long to, String[] channelIds) {
        if (channelIds == null || channelIds.length == 0) {
            return new ArrayList<>();
        }
        try (Realm realm = openRealm()) {
            return new ArrayList<>(realm.copyFromRealm(realm.where(modelClass)
                    .equalTo("isDeleted", false)
                    .in("channelNumber", channelIds)
                    .lessThanOrEqualTo("start", to)
                    .greaterThan("end", from)
                    .sort("start")
                    .findAll()));
        }
    }
}
