/*
 * Read-only holder for the signed-in user's account and parental-control data, filled from a
 * response and read through getters. Nothing here sets or checks the fields, so a field missing
 * from the data keeps its Java default: null for text, false for flags.
 */
package nz.co.solrovik.vod.auth;

import androidx.annotation.Keep;

/**
 * The signed-in user's profile and parental settings. The rating level is a number sent as text.
 */
@Keep
public class UserDataResponseDTO {

    private String email;
    private String firstName;
    private String lastName;
    private String accountNumber;
    private boolean associated;
    private String parentalPIN;
    /**
     * Parse the level before comparing it, because as text "10" sorts before "9".
     */
    private String parentalRatingLevel;
    private boolean parentalControlEnabled;

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public boolean isAssociated() {
        return associated;
    }

    public String getParentalPIN() {
        return parentalPIN;
    }

    public String getParentalRatingLevel() {
        return parentalRatingLevel;
    }

    public boolean isParentalControlEnabled() {
        return parentalControlEnabled;
    }
}
