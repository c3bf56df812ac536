/*
 * Carries an email and an on-or-off flag, both set only through setters.
 */
package nz.co.solrovik.vod.auth;

import androidx.annotation.Keep;

/**
 * Body of turning parental control on or off.
 */
@Keep
public class UpdateUserControlRequestDTO {

    private String email;
    /**
     * Starts as false, the same value as turning control off.
     */
    private boolean parentalControlEnabled;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setParentalControlEnabled(boolean parentalControlEnabled) {
        this.parentalControlEnabled = parentalControlEnabled;
    }
}
