/*
 * Wraps a playback URL and a token into a serializable item and turns it into a MediaResource for
 * the player. The constructor stores the URL in a nested Manifest tagged with the HLS type name.
 * toMediaResource reads that URL back and picks the media type from the URL's file extension, not
 * from the stored Manifest type. Id, title and content type are fixed at null, empty and vod for
 * every instance.
 */
package nz.co.solrovik.vod.player.model;

import com.adobe.mediacore.MediaResource;
import com.adobe.mediacore.utils.StringUtils;

import java.io.Serializable;

public class VideoItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String tag = "[Player]::VideoItem";

    private final String id = null;
    private final String title = "";
    private final ContentType type = ContentType.vod;
    private final Manifest manifest;
    private final String token;

    public VideoItem(String playbackUrl, String playbackType) {
        this.manifest = new Manifest(playbackUrl,String.valueOf(MediaResource.Type.HLS));
        // The second constructor argument is what getToken later returns.
        this.token = playbackType;
    }
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ContentType getType() {
        return type;
    }

    public String getToken() {
        return token;
    }

    public MediaResource toMediaResource() throws IllegalArgumentException {
        MediaResource mediaResource = null;
        String url = this.manifest.getUrl();
        String type = StringUtils.getFileExtension(url);
        MediaResource.Type mediaType = MediaResource.Type.UNKNOWN;

        // find media type enum
        for (MediaResource.Type t : MediaResource.Type.values()) {
            // Matching ignores case, so an extension in any case matches the enum value with the
            // same letters; with no match the type stays UNKNOWN.
            if (t.getValue().equalsIgnoreCase( type )) {
                mediaType = t;
                break;
            }
        }

        // create MediaResource
        if (url != null && mediaType != null) {
            mediaResource = new MediaResource(url, mediaType, null);
        }
        return mediaResource;
    }

    /**
     * Manifest is an inner, non-static class, so each instance holds a reference to its enclosing
     * VideoItem, which is serialized along with it.
     */
    public class Manifest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String url;
        private final String type;

        public Manifest(String url, String type) {
            this.url = url;
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * The constructor always sets manifest, so within this class the null branch is only a guard.
     */
    public String getUrl(){
        return manifest != null ? manifest.getUrl() : null;
    }
}
