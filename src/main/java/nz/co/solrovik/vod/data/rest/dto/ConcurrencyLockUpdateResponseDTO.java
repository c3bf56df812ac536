package nz.co.solrovik.vod.data.rest.dto;

import androidx.annotation.Keep;

/**
 * Network POJO for the JSON answer to a concurrency lock update: on success the renewed lock in
 * updateResponse; on failure no updateResponse and the error's responseCode (403 when the lock
 * has to be taken again).
 */
@Keep
public class ConcurrencyLockUpdateResponseDTO {

    private UpdateResponse updateResponse;
    private int responseCode;

    public UpdateResponse getUpdateResponse() {
        return updateResponse;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * The lock as renewed: its id and the sequence token the next update must send.
     */
    @Keep
    public static class UpdateResponse {
        private String id;
        private String sequenceToken;

        public String getId() {
            return id;
        }

        public String getSequenceToken() {
            return sequenceToken;
        }
    }
}
