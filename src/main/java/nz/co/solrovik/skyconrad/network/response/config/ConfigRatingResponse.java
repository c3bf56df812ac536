/*
 * Holds one rating entry of the configuration reply as three Gson-mapped strings, each null when
 * its key is missing.
 */
package nz.co.solrovik.skyconrad.network.response.config;

import com.google.gson.annotations.SerializedName;

public class ConfigRatingResponse {

    @SerializedName("description")
    private String description;

    @SerializedName("id")
    private String id;

    @SerializedName("rating")
    private String rating;

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getRating() {
        return rating;
    }
}
