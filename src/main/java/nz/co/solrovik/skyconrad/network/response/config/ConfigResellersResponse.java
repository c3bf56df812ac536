/*
 * Holds one entry of the configuration reply's customerType list: the linking type, value, name
 * and text, each read as a string from its JSON key.
 */
package nz.co.solrovik.skyconrad.network.response.config;

import com.google.gson.annotations.SerializedName;

public class ConfigResellersResponse {

    @SerializedName("linkingType")
    private String linkingType;

    @SerializedName("value")
    private String value;

    @SerializedName("name")
    private String name;

    @SerializedName("text")
    private String text;

    public String getLinkingType() {
        return linkingType;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}
