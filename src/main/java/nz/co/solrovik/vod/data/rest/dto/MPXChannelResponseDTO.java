/*
 * Maps a channel list response: the "entries" array becomes MPXResults objects. Each one exposes a
 * title, description, channel id, rating, order and two media lists, and the keys that carry a "$"
 * prefix are bound explicitly with @SerializedName.
 */
package nz.co.solrovik.vod.data.rest.dto;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Getter class to get channels from the MPX server response.
 */
@Keep
public class MPXChannelResponseDTO {

    @SerializedName("entries")
    private List<MPXResults> entries;

    public List<MPXResults> getEntries() {
        return entries;
    }

    /**
     * MPX Media response.
     */
    public class MPXResults {

        @SerializedName("title")
        private String title;

        @SerializedName("description")
        private String description;

        @SerializedName("sky$skyGOChannelID")
        private String skyChannelId;

        @SerializedName("sky$Rating")
        private String skyRating;

        /**
         * The order arrives as a String, so sorting on it without parsing is lexical, and "10"
         * sorts before "9".
         */
        @SerializedName("sky$channelOrder")
        private String order;

        /**
         * media$content is exposed through getMediaThumbnails and media$thumbnails through
         * getMediaThumbnailsLive; both lists use MPXVODMediaContentResponse elements.
         */
        @SerializedName("media$content")
        private List<MPXVODMediaContentResponse> mediaThumbnails;

        @SerializedName("media$thumbnails")
        private List<MPXVODMediaContentResponse> mediaThumbnailsLive;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getSkyChannelID() {
            return skyChannelId;
        }

        public String getSkyRating() {
            return skyRating;
        }

        public List<MPXVODMediaContentResponse> getMediaThumbnails() {
            return mediaThumbnails;
        }

        public List<MPXVODMediaContentResponse> getMediaThumbnailsLive() {
            return mediaThumbnailsLive;
        }

        public void setMediaThumbnailsLive(List<MPXVODMediaContentResponse> mediaThumbnailsLive) {
            this.mediaThumbnailsLive = mediaThumbnailsLive;
        }

        public String getOrder() {
            return order;
        }

        public void setOrder(String order) {
            this.order = order;
        }
    }
}
