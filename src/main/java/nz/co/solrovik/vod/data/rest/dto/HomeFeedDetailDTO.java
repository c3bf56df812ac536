package nz.co.solrovik.vod.data.rest.dto;

import androidx.annotation.Keep;

import java.util.List;

/**
 * A rail of the home feed. display is DEFAULT, FEATURED or COMPACT; section names the catalogue
 * section of a DEFAULT rail.
 */
@Keep
public class HomeFeedDetailDTO {

    private String name;
    private String section;
    private String display;
    private String title;
    private List<HomeFeedContentDTO> content;

    public String getName() {
        return name;
    }

    public String getSection() {
        return section;
    }

    public String getDisplay() {
        return display;
    }

    public String getTitle() {
        return title;
    }

    public List<HomeFeedContentDTO> getContent() {
        return content;
    }
}
