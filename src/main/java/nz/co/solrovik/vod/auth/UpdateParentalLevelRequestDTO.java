/*
 * Carries an email and a numeric level, both set only through setters.
 */
package nz.co.solrovik.vod.auth;

import androidx.annotation.Keep;

/**
 * Body of a parental rating level change.
 */
@Keep
public class UpdateParentalLevelRequestDTO {

    private String email;
    /**
     * An int starts at 0, so the level is 0 when never set.
     */
    private int parentalRatingLevel;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setParentalRatingLevel(int parentalRatingLevel) {
        this.parentalRatingLevel = parentalRatingLevel;
    }
}
