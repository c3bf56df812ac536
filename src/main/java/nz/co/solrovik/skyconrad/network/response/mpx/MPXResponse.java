/*
 * Parses a feed reply into entries with title, description, channel id, rating, content files and
 * thumbnails. Entries extend ServerResponse, so any message, success or token keys on an entry are
 * read as well. Content files and thumbnails share MPXMediaContentResponse, so both expose a URL
 * and asset types.
 */
package nz.co.solrovik.skyconrad.network.response.mpx;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import nz.co.solrovik.skyconrad.network.ServerResponse;

@Keep
public class MPXResponse {

    @SerializedName("entries")
    private List<MPXResults> entries;

    public List<MPXResults> getEntries() {
        return entries;
    }

    /**
     * Non-static inner class, so each entry instance belongs to an enclosing MPXResponse.
     */
    public class MPXResults extends ServerResponse {

        @SerializedName("title")
        private String title;

        @SerializedName("description")
        private String description;

        @SerializedName("sky$skyGOChannelID")
        private String skyChannelID;

        @SerializedName("sky$Rating")
        private String skyRating;

        @SerializedName("media$content")
        private List<MPXMediaContentResponse> contentEntries;

        @SerializedName("media$thumbnails")
        private List<MPXMediaContentResponse> mediaThumbnails;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getSkyChannelID() {
            return skyChannelID;
        }

        public String getSkyRating() {
            return skyRating;
        }

        public List<MPXMediaContentResponse> getContentEntries() {
            return contentEntries;
        }

        public List<MPXMediaContentResponse> getMediaThumbnails() {
            return mediaThumbnails;
        }
    }
}
