/*
 * Request body holding an event id and a smart card id. With no getters, the fields are read only
 * by reflective serialization.
 */
package nz.co.solrovik.vod.data.rest.dto;

import androidx.annotation.Keep;

@Keep
public class EventRecordRequestDTO {

    private String eventId;

    private String smartCardID;

    public EventRecordRequestDTO(String eventId, String smartCardID) {
        this.eventId = eventId;
        this.smartCardID = smartCardID;
    }
}
