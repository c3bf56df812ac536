/*
 * Request body that carries an account email and a new parental PIN. Its fields can only be
 * written, through the setters, before the request is sent.
 */
package nz.co.solrovik.vod.auth;

import androidx.annotation.Keep;

/**
 * Body of a parental PIN change.
 */
@Keep
public class UpdateUserPINRequestDTO {

    private String email;
    private String parentalPin;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setParentalPin(String parentalPin) {
        this.parentalPin = parentalPin;
    }
}
