/*
 * Holds one media file or thumbnail: its URL and its list of asset types. Both come from
 * namespaced JSON keys in which the dollar sign is part of the key.
 */
package nz.co.solrovik.skyconrad.network.response.mpx;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MPXMediaContentResponse {

    @SerializedName("plfile$url")
    private String url;

    @SerializedName("plfile$assetTypes")
    private List<String> assetTypes;


    public String getMediaURL() {
        return url;
    }

    public List<String> getAssetTypesJsonArray() {
        return assetTypes;
    }

}
