/*
 * Maps a paged feed response: entryCount, itemsPerPage and startIndex describe the page, and
 * entries holds MediaFeed items. Each item has an id and a media$content list of MediaContent,
 * whose plfile$url maps to fileUrl.
 */
package nz.co.solrovik.vod.data.rest.dto;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class MPXFeedDTO {
    private int entryCount;

    /**
     * itemsPerPage and startIndex have no getters, so this class never exposes them.
     */
    private int itemsPerPage;

    private int startIndex;

    private List<MediaFeed> entries;

    public int getEntryCount() {
        return entryCount;
    }

    public List<MediaFeed> getEntries() {
        return entries;
    }

    public void setEntries(List<MediaFeed> entries) {
        this.entries = entries;
    }

    /**
     * Both nested types are non-static inner classes, so each instance is tied to an enclosing
     * MPXFeedDTO.
     */
    public class MediaContent {
        @SerializedName("plfile$url")
        private String fileUrl;

        public String getpFileUrl() {
            return fileUrl;
        }
    }

    public class MediaFeed {
        private String id;

        @SerializedName("media$content")
        private List<MediaContent> mediaContents;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public List<MediaContent> getMediaContents() {
            return mediaContents;
        }
    }
}
