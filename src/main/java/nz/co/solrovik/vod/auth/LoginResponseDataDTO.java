/*
 * Receives the token request's JSON body, which Gson maps onto fields by their exact names, so the
 * key must be spelled sessiontoken in lower case. LoginManager reads the session token and profile
 * id from it.
 */
package nz.co.solrovik.vod.auth;

import androidx.annotation.Keep;

@Keep
class LoginResponseDataDTO {

    private String status;
    private String message;
    private String partnerToken;
    private String sessiontoken;
    /**
     * Zero when the key is missing, since Gson leaves primitives at their defaults; failoverMode
     * likewise becomes false.
     */
    private long tokenExpires;
    private boolean failoverMode;
    private String callbackURL;
    private String refreshToken;
    private String profileId;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPartnerToken() {
        return partnerToken;
    }

    public void setPartnerToken(String partnerToken) {
        this.partnerToken = partnerToken;
    }


    public String getSessiontoken() {

        return sessiontoken;
    }

    public void setSessiontoken(String sessiontoken) {


        this.sessiontoken = sessiontoken;
    }

    public long getTokenExpires() {
        return tokenExpires;
    }

    public void setTokenExpires(long tokenExpires) {
        this.tokenExpires = tokenExpires;
    }

    public boolean isFailoverMode() {
        return failoverMode;
    }

    public void setFailoverMode(boolean failoverMode) {
        this.failoverMode = failoverMode;
    }

    public String getCallbackURL() {
        return callbackURL;
    }

    public void setCallbackURL(String callbackURL) {
        this.callbackURL = callbackURL;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getProfileId() {
        return profileId;
    }

    /**
     * Gson sets the field directly, so this setter's capitalisation, which differs from
     * getProfileId, does not affect parsing.
     */
    public void setProfileID(String profileId) {
        this.profileId = profileId;
    }

}
