/*
 * Holds the subscription names from the subscription response; the list stays null when the
 * onlineSubscriptions key is absent, and LoginManager checks for that before use.
 */
package nz.co.solrovik.vod.auth;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
class OnlineSubscriptionResponseDTO {

    @SerializedName("onlineSubscriptions")
    private List<String> onlineSubscriptions = null;

    public List<String> getOnlineSubscriptions() {
        return onlineSubscriptions;
    }

    public void setOnlineSubscriptions(List<String> onlineSubscriptions) {
        this.onlineSubscriptions = onlineSubscriptions;
    }

}
