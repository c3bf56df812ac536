/*
 * Request body holding event, series and smart card ids, set once in the constructor. With no
 * getters or setters, serialization reads the private fields directly.
 */
package nz.co.solrovik.vod.data.rest.dto;

import androidx.annotation.Keep;

@Keep
public class SeriesRecordRequestDTO {

    private String eventId;

    private String seriesId;

    private String smartCardID;

    public SeriesRecordRequestDTO(String eventId, String seriesId, String smartCardID) {
        this.eventId = eventId;
        this.seriesId = seriesId;
        this.smartCardID = smartCardID;
    }
}
