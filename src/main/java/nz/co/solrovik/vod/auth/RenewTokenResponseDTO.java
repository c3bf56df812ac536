/*
 * Carries the token renewal response, which Gson fills by field name, so a new session token is
 * read only from the lower-case key sessiontoken.
 */
package nz.co.solrovik.vod.auth;

import androidx.annotation.Keep;

@Keep
public class RenewTokenResponseDTO {

    private String status;
    private String message;
    private String partnerToken;
    private String refreshToken;
    /**
     * LoginManager saves this value as the new session token exactly as received.
     */
    private String sessiontoken;
    private long tokenExpires;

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

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getSessiontoken() {
        return sessiontoken;
    }

    public void setSessiontoken(String sessiontoken) {
        this.sessiontoken = sessiontoken;
    }

    /**
     * Zero when the key is missing from the response.
     */
    public long getTokenExpires() {
        return tokenExpires;
    }

    public void setTokenExpires(long tokenExpires) {
        this.tokenExpires = tokenExpires;
    }

}
