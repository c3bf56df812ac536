/*
 * Maps a paged search reply (offset, limit, count and mtime, kept as strings) and converts its
 * event entries into Event objects. The entry list is private and only leaves this class through
 * parseEventsArray.
 */
package nz.co.solrovik.skyconrad.network.response.sky;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.utils.Utils;

public class SearchResponse {

    @SerializedName("offset")
    private String offset;

    @SerializedName("limit")
    private String limit;

    @SerializedName("count")
    private String count;

    @SerializedName("mtime")
    private String mtime;

    @SerializedName("events")
    private List<EventEntry> events;


    public String getOffset() {
        return offset;
    }

    public String getLimit() {
        return limit;
    }

    public String getCount() {
        return count;
    }

    public String getMtime() {
        return mtime;
    }

    private List<EventEntry> getEvents() {
        return events;
    }


    /**
     * Walks the entries in order and builds one Event per entry. It passes the entry id first and
     * the channel second to Event.createEvent, then the text fields, the integer start and end,
     * and null last. The event list and each channel must be non-null, since both are dereferenced
     * directly. Example: entries with channels "a", "" and "b" give a two-item list in that order.
     */
    public static ArrayList<Event> parseEventsArray(SearchResponse response) {

        ArrayList<Event> arrayList = new ArrayList<>();

        for (EventEntry currentEntry : response.getEvents()) {

            String nzChannelId = currentEntry.eventId;
            String nzChannelIdMappedToSaEventId = currentEntry.channel;
            // An entry with an empty channel is skipped and produces no Event.
            if (nzChannelIdMappedToSaEventId.isEmpty())
                continue;


            String title = currentEntry.title;
            String synopsis = currentEntry.synopsis;
            String genre = currentEntry.genre;
            String rating = currentEntry.rating; // rating

            // Start and end arrive as strings and each goes through Utils.parseInt with 0 as its
            // second argument.
            int startTime = Utils.parseInt(currentEntry.start, 0);
            int endTime = Utils.parseInt(currentEntry.end, 0);


            arrayList.add(Event.createEvent(nzChannelId,
                    nzChannelIdMappedToSaEventId,
                    title,
                    synopsis,
                    genre, rating,
                    startTime,
                    endTime,
                    null));

        }


        return arrayList;
    }

    class EventEntry {

        @SerializedName("id")
        private String eventId;

        @SerializedName("channel")
        private String channel;

        @SerializedName("title")
        private String title;

        @SerializedName("synopsis")
        private String synopsis;

        @SerializedName("genre")
        private String genre;

        @SerializedName("rating")
        private String rating;

        @SerializedName("start")
        private String start;

        @SerializedName("end")
        private String end;
    }
}
