/*
 * Describes one channel entry of the configuration reply, read by Gson from the annotated keys. A
 * key that is absent from the JSON leaves its field null.
 */
package nz.co.solrovik.skyconrad.network.response.config;

import com.google.gson.annotations.SerializedName;

public class ConfigChannelResponse {

    @SerializedName("id")
    private String id;

    /**
     * Order and the remote-record flag arrive as strings, so callers must parse them before
     * sorting or testing.
     */
    @SerializedName("order")
    private String order;

    @SerializedName("subscriptionCode")
    private String subscriptionCode;

    @SerializedName("remoteRecordEnabled")
    private String remoteRecordEnabled;

    @SerializedName("name")
    private String name;

    public String getId() {
        return id;
    }

    public String getOrder() {
        return order;
    }

    public String getSubscriptionCode() {
        return subscriptionCode;
    }

    public String getRemoteRecordEnabled() {
        return remoteRecordEnabled;
    }

    public String getName() {
        return name;
    }
}
