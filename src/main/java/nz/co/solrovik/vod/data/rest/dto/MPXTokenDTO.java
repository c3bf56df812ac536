package nz.co.solrovik.vod.data.rest.dto;

import androidx.annotation.Keep;

/**
 * The MPX token that playback, downloads and bookmarks authorise with.
 */
@Keep
public class MPXTokenDTO {

    private String token;

    public String getToken() {
        return token;
    }
}
