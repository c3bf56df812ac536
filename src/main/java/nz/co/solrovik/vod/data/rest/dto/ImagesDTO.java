package nz.co.solrovik.vod.data.rest.dto;

import androidx.annotation.Keep;

/**
 * Image paths of a catalogue item, relative to the imagery base URL.
 */
@Keep
public class ImagesDTO {

    private String portraitImage;
    private String landscapeImage;

    public String getPortraitImage() {
        return portraitImage;
    }

    public String getLandscapeImage() {
        return landscapeImage;
    }
}
