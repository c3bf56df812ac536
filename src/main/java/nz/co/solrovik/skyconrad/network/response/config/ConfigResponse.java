/*
 * Top-level configuration reply that Gson fills with lists of channels, ratings and customer
 * types. A list whose key is absent stays null, so callers must check it before iterating.
 */
package nz.co.solrovik.skyconrad.network.response.config;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Keep stops code shrinking from removing or renaming the class, which Gson's reflection-based
 * parsing relies on.
 */
@Keep
public class ConfigResponse {

    @SerializedName("channels")
    private List<ConfigChannelResponse> channels;

    @SerializedName("ratings")
    private List<ConfigRatingResponse> ratings;

    @SerializedName("customerType")
    private List<ConfigResellersResponse> customerType;

    public List<ConfigChannelResponse> getChannels() {
        return channels;
    }

    public List<ConfigRatingResponse> getRatings() {
        return ratings;
    }

    public List<ConfigResellersResponse> getCustomerType() {
        return customerType;
    }
}
