package nz.co.solrovik.vod.data.rest.dto;

import androidx.annotation.Keep;

/**
 * An item of a home feed rail: a catalogue id, or for featured rails the carousel entry itself.
 */
@Keep
public class HomeFeedContentDTO {

    private String id;
    private String title;
    private String subTitle;
    private String channelNumber;
    private String type;
    private String link;
    private String imageURL;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getChannelNumber() {
        return channelNumber;
    }

    public String getType() {
        return type;
    }

    public String getLink() {
        return link;
    }

    public String getImageURL() {
        return imageURL;
    }
}
