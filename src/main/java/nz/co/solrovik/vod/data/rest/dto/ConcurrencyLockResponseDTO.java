/*
 * Holds a concurrency lock response as mutable bean properties, filled through the no-arg
 * constructor and setters or by reflective JSON mapping; toString prints every field. With no
 * @SerializedName annotations, the JSON keys must match these field names exactly, and @Keep stops
 * code shrinking from renaming them.
 */
package nz.co.solrovik.vod.data.rest.dto;

import androidx.annotation.Keep;

/**
 * Network POJO to represent JSON returned by the REST call request for concurrency lock.
 */
@Keep
public class ConcurrencyLockResponseDTO {

    /**
     * Primitive int, so an absent key leaves it at 0.
     */
    private int concurrencyUpdateLockInterval;
    private String concurrencyServiceUrl;

    private String concurrencyLockId;
    private String concurrencyLockSequenceToken;

    private String concurrencyLock;
    /**
     * Primitive int, so a missing status reads as 0 and cannot be told apart from a real 0.
     */
    private int concurrencyStatusCode;

    private String unlockedStreamUrl;
    /**
     * The boolean field isException and the String field exception share the setter name
     * setException and differ only by argument type: setException(true) sets the flag, and
     * setException("msg") sets the text.
     */
    private boolean isException;
    private String exception;


    /**
     * Needed for reflective creation; the fields start as null, 0 or false until they are set.
     */
    public ConcurrencyLockResponseDTO() {

    }

    public int getConcurrencyUpdateLockInterval() {
        return concurrencyUpdateLockInterval;
    }

    public void setConcurrencyUpdateLockInterval(int concurrencyUpdateLockInterval) {
        this.concurrencyUpdateLockInterval = concurrencyUpdateLockInterval;
    }

    public String getConcurrencyServiceUrl() {
        return concurrencyServiceUrl;
    }

    public void setConcurrencyServiceUrl(String concurrencyServiceUrl) {
        this.concurrencyServiceUrl = concurrencyServiceUrl;
    }

    public String getConcurrencyLockId() {
        return concurrencyLockId;
    }

    public void setConcurrencyLockId(String concurrencyLockId) {
        this.concurrencyLockId = concurrencyLockId;
    }

    public String getConcurrencyLockSequenceToken() {
        return concurrencyLockSequenceToken;
    }

    public void setConcurrencyLockSequenceToken(String concurrencyLockSequenceToken) {
        this.concurrencyLockSequenceToken = concurrencyLockSequenceToken;
    }

    public String getConcurrencyLock() {
        return concurrencyLock;
    }

    public void setConcurrencyLock(String concurrencyLock) {
        this.concurrencyLock = concurrencyLock;
    }

    public int getConcurrencyStatusCode() {
        return concurrencyStatusCode;
    }

    public void setConcurrencyStatusCode(int concurrencyStatusCode) {
        this.concurrencyStatusCode = concurrencyStatusCode;
    }

    public String getUnlockedStreamUrl() {
        return unlockedStreamUrl;
    }

    public void setUnlockedStreamUrl(String unlockedStreamUrl) {
        this.unlockedStreamUrl = unlockedStreamUrl;
    }

    public boolean isException() {
        return isException;
    }

    public void setException(boolean exception) {
        isException = exception;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        // String fields are printed inside single quotes, so a null shows as 'null' and an empty
        // string as ''.
        return "ConcurrencyLockResponseDTO{" +
                "concurrencyUpdateLockInterval=" + concurrencyUpdateLockInterval +
                ", concurrencyServiceUrl='" + concurrencyServiceUrl + '\'' +
                ", concurrencyLockId='" + concurrencyLockId + '\'' +
                ", concurrencyLockSequenceToken='" + concurrencyLockSequenceToken + '\'' +
                ", concurrencyLock='" + concurrencyLock + '\'' +
                ", concurrencyStatusCode=" + concurrencyStatusCode +
                ", unlockedStreamUrl='" + unlockedStreamUrl + '\'' +
                ", isException=" + isException +
                ", exception='" + exception + '\'' +
                '}';
    }
}
