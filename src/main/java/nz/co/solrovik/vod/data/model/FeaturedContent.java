/*
 * Realm-persisted entry of the home carousel, filled through setters and read back by
 * FeaturedContentDao in ascending order. Most fields have both a getter and a setter; order and
 * lastLocalUpdate can only be set from Java.
 */
package nz.co.solrovik.vod.data.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

/**
 * An item of the featured carousel on the home screen: a product, a live event, a link or a
 * static picture, by type.
 */
@RealmClass
public class FeaturedContent extends RealmObject {

    /**
     * Primary key, so at most one carousel entry is stored per id.
     */
    @PrimaryKey
    private String id;
    private String channelNumber;
    /**
     * Kept as plain text and not checked here, so any type string the feed sends is stored.
     */
    private String type;
    private String title;
    private String subTitle;
    private String link;
    /**
     * Position in the carousel, starting at 0.
     */
    private int order;
    private String landScapeImageURL;
    private long lastLocalUpdate;
    private boolean isDeleted;

    /**
     * Realm needs a no-argument constructor to build instances.
     */
    public FeaturedContent() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(String channelNumber) {
        this.channelNumber = channelNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * There is no getter for order. FeaturedContentDao reads it only through a query sort on the
     * field name "order", so renaming the field breaks the carousel order.
     */
    public void setOrder(int order) {
        this.order = order;
    }

    public String getLandScapeImageURL() {
        return landScapeImageURL;
    }

    public void setLandScapeImageURL(String landScapeImageURL) {
        this.landScapeImageURL = landScapeImageURL;
    }

    public void setLastLocalUpdate(long lastLocalUpdate) {
        this.lastLocalUpdate = lastLocalUpdate;
    }
}
