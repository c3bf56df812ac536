/*
 * Maps one watch-list entry from JSON, where the keys id and added fill watchListId and dateAdded.
 * The date stays as unparsed text.
 */
package nz.co.solrovik.vod.auth;

import com.google.gson.annotations.SerializedName;

public class WatchListData {

    @SerializedName("id")
    private String watchListId;
    @SerializedName("added")
    private String dateAdded;
    @SerializedName("assetId")
    private String assetId;


    public String getId() {
        return watchListId;
    }

    public void setId(String watchListId) {
        this.watchListId = watchListId;
    }

    public String getAdded() {
        return dateAdded;
    }

    public void setAdded(String dateAdded) {
        this.dateAdded = dateAdded;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    /**
     * Lists id and added, and leaves out assetId.
     */
    @Override
    public String toString() {
        return "ClassPojo [id = " + watchListId + ", added = " + dateAdded + "]";
    }
}
