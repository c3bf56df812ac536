/*
 * Holds the sign-in fields, filled in through setters. Only username and password can be read
 * back; the device fields have setters and no getters.
 */
package nz.co.solrovik.vod.auth;

import androidx.annotation.Keep;

/**
 * Body of the sign-in request.
 */
@Keep
public class LoginRequestDataDTO {

    private String username;
    private String password;
    private String deviceID;
    private String deviceDetails;
    private String deviceIP;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * deviceID, deviceDetails and deviceIP are only written in this class; nothing here reads them
     * back.
     */
    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public void setDeviceDetails(String deviceDetails) {
        this.deviceDetails = deviceDetails;
    }

    public void setDeviceIP(String deviceIP) {
        this.deviceIP = deviceIP;
    }
}
