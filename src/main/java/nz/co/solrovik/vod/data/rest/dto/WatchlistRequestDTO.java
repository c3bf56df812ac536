/*
 * Watchlist request body that stamps its partner id and creation time when it is constructed.
 */
package nz.co.solrovik.vod.data.rest.dto;

import androidx.annotation.Keep;

import nz.co.solrovik.skyconrad.network.APIConstants;

@Keep
public class WatchlistRequestDTO {

    private String assetId;

    private String profileId;

    private String added;

    /**
     * Read from APIConstants.getProduct() each time an instance is created.
     */
    private String partnerId = APIConstants.getProduct();

    public WatchlistRequestDTO(String assetId, String profileId) {
        this.assetId = assetId;
        this.profileId = profileId;
        // The creation time in epoch milliseconds, stored as a decimal string; for example, 1000
        // ms after the epoch becomes "1000".
        this.added = System.currentTimeMillis() + "";
    }
}
