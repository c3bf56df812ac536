/*
 * Retrofit declarations for playback calls, each taking a full URL through @Url. One fetches a
 * concurrency lock as a String, and one fetches a channel list as a Call. The token lookup adds
 * profile, device, partner and description query parameters plus an access-token header.
 */
package nz.co.solrovik.vod.playervod;

import io.reactivex.Single;

import nz.co.solrovik.vod.data.rest.dto.MPXChannelResponseDTO;
import nz.co.solrovik.vod.data.rest.dto.MPXTokenDTO;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface PlaybackRestService {

    @GET
    public Single<String> getLiveStreamingConcurrencyLock(@Url String url);

    @GET
    public Call<MPXChannelResponseDTO> getMPXChannels(@Url String url);

    @GET
    public Single<MPXTokenDTO> getMPXToken(@Url String url,
                                           @Query(value = "profileId") String profileId,
                                           @Query(value = "deviceId") String deviceId,
                                           @Query(value = "partnerId") String partnerId,
                                           @Query(value = "description") String description,
                                           @Header("Sky-X-Access-Token") String token);

}
