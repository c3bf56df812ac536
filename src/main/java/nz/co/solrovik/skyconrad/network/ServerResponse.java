/*
 * Maps a generic JSON reply with message, success and token keys through Gson annotations.
 * MPXResponse.MPXResults extends it, so its entries carry these fields too.
 */
package nz.co.solrovik.skyconrad.network;

import com.google.gson.annotations.SerializedName;

public class ServerResponse {


    @SerializedName("message")
    private String message;

    /**
     * Kept as text, so callers compare the string rather than test a boolean.
     */
    @SerializedName("success")
    private String success;

    @SerializedName("token")
    private String token;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
