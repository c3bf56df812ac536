package nz.co.solrovik.vod.data.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

/**
 * One rail of the home screen, as the home feed describes it. The rail's items are named by id in
 * feedContentIDString and looked up in the catalogue when the rail is shown.
 */
@RealmClass
public class HomeFeedDetail extends RealmObject {

    /**
     * Primary key: saving a rail with a stored name replaces it.
     */
    @PrimaryKey
    private String name;
    private String section;
    private String display;
    private String title;
    /**
     * Position of the rail on the home screen; HomeFeedDao sorts on it.
     */
    private long railOrder;
    private RealmList<Content> content;
    /**
     * Comma-separated Content ids in rail order.
     */
    private String feedContentIDString;
    private long lastLocalUpdate;
    private boolean isDeleted;

    /**
     * Realm needs a no-argument constructor to build instances.
     */
    public HomeFeedDetail() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRailOrder(long railOrder) {
        this.railOrder = railOrder;
    }

    public RealmList<Content> getContent() {
        return content;
    }

    public void setContent(RealmList<Content> content) {
        this.content = content;
    }

    public String getFeedContentIDString() {
        return feedContentIDString;
    }

    public void setFeedContentIDString(String feedContentIDString) {
        this.feedContentIDString = feedContentIDString;
    }

    public void setLastLocalUpdate(long lastLocalUpdate) {
        this.lastLocalUpdate = lastLocalUpdate;
    }
}
