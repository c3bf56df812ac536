/*
 * Holds a rating's id, description and value as strings behind getters and setters; the
 * no-argument constructor starts all three as empty strings rather than null.
 */
package nz.co.solrovik.skyconrad.model;

import java.io.Serializable;

public class ChannelRating implements Serializable
{
    private String ratingDescription;
    private String ratingId;
    private String ratingValue;

    public ChannelRating()
    {
        ratingDescription = "";
        ratingId = "";
        ratingValue = "";
    }

    /**
     * Parameters arrive as id, description, value, which differs from the field declaration order,
     * so callers must follow this signature.
     */
    public ChannelRating(String ratingID, String ratingDescription, String ratingValue)
    {
        this.ratingDescription = ratingDescription;
        this.ratingId = ratingID;
        this.ratingValue = ratingValue;
    }

    public String getRatingDescription()
    {
        return ratingDescription;
    }

    public String getRatingId()
    {
        return ratingId;
    }

    public String getRatingValue()
    {
        return ratingValue;
    }

    public void setRatingDescription(String ratingDescription)
    {
        this.ratingDescription = ratingDescription;
    }

    public void setRatingId(String ratingId)
    {
        this.ratingId = ratingId;
    }

    public void setRatingValue(String ratingValue)
    {
        this.ratingValue = ratingValue;
    }
}
