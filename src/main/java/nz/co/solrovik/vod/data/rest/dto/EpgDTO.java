/*
 * Decoded TV guide response: a list of EventDTO whose fields stay as the feed sends them. Storing
 * one as an Event needs two conversions: start and end go from millisecond strings to whole
 * seconds (for example "90000" becomes 90), and the channel number goes from an int to three-digit
 * text.
 */
package nz.co.solrovik.vod.data.rest.dto;

import androidx.annotation.Keep;

import java.util.List;

/**
 * One day of TV guide events for the requested channels.
 */
@Keep
public class EpgDTO {

    private List<EventDTO> events;

    public List<EventDTO> getEvents() {
        return events;
    }

    /**
     * start and end are milliseconds since the epoch, as strings.
     */
    @Keep
    public static class EventDTO {

        /**
         * An int here, so channel 7 must become "007" to match how Event stores channels.
         */
        private int channelNumber;
        private String id;
        private String rating;
        private String seriesId;
        private String start;
        private String end;
        private String synopsis;
        private String title;
        private List<String> genres;

        public int getChannelNumber() {
            return channelNumber;
        }

        public String getId() {
            return id;
        }

        public String getRating() {
            return rating;
        }

        public String getSeriesId() {
            return seriesId;
        }

        public String getStart() {
            return start;
        }

        public String getEnd() {
            return end;
        }

        public String getSynopsis() {
            return synopsis;
        }

        public String getTitle() {
            return title;
        }

        public List<String> getGenres() {
            return genres;
        }
    }
}
