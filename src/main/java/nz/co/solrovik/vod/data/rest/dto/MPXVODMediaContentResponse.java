/*
 * Element type of the two media lists in MPXChannelResponseDTO. It maps plfile$streamingUrl to
 * mediaURL and plfile$assetTypes to a list of strings, and both are read-only and null when their
 * keys are absent.
 */
package nz.co.solrovik.vod.data.rest.dto;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Parses Media Content items from the MPX response.
 */
@Keep
public class MPXVODMediaContentResponse {

    @SerializedName("plfile$streamingUrl")
    private String mediaURL;

    @SerializedName("plfile$assetTypes")
    private List<String> assetTypesJsonArray;

    public String getMediaURL() {
        return mediaURL;
    }

    public List<String> getAssetTypesJsonArray() {
        return assetTypesJsonArray;
    }

}
