/*
 * Retrofit interface for channel, token, bookmark, configuration and terms requests. Most methods
 * take a full URL through @Url, some with a header map. The two bookmark methods use relative
 * paths, so they resolve against the base URL of whichever Retrofit instance creates the service.
 * Token lookup is declared twice with the same query parameters and access-token header: a
 * deprecated Call of a raw body, and a Single of a parsed MPXTokenDTO.
 */
package nz.co.solrovik.vod.playervod;

import io.reactivex.Single;

import java.util.List;
import java.util.Map;

import nz.co.solrovik.skyconrad.network.response.config.ConfigResponse;
import nz.co.solrovik.skyconrad.network.response.mpx.BookmarkResponse;
import nz.co.solrovik.skyconrad.network.response.mpx.MPXResponse;
import nz.co.solrovik.skyconrad.network.response.mpx.TermsResponse;
import nz.co.solrovik.vod.data.rest.dto.MPXChannelResponseDTO;
import nz.co.solrovik.vod.data.rest.dto.MPXTokenDTO;
import nz.co.solrovik.vod.data.rest.dto.UpdateBookmarkRequestDTO;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface VODMPXRestService {

    @GET
    public Single<MPXResponse> requestMPXChannel(@Url String url, @HeaderMap Map<String,String> headers);

    /**
     * The unparsed ResponseBody is left for the caller to read and close.
     */
    @Deprecated
    @GET
    public Call<ResponseBody> getMPXToken(@Url String url,
                                          @Query(value = "profileId")String profileId,
                                          @Query(value = "deviceId") String deviceId,
                                          @Query(value = "partnerId")String partnerId,
                                          @Query(value = "description")String description,
                                          @Header("Sky-X-Access-Token")String token);

    @GET
    public Single<MPXTokenDTO> getMpxToken(@Url String url,
                                           @Query(value = "profileId") String profileId,
                                           @Query(value = "deviceId") String deviceId,
                                           @Query(value = "partnerId") String partnerId,
                                           @Query(value = "description") String description,
                                           @Header("Sky-X-Access-Token") String token);

    /**
     * Relative path, with the season id sent as a query parameter.
     */
    @GET("bookmarks")
    Single<List<BookmarkResponse>> getBookmarks(@Query("seasonId") String seasonId);

    /**
     * Response<Void> keeps the status code and headers while discarding any body, so callers judge
     * success from the response.
     */
    @POST("bookmark")
    Single<Response<Void>> updateBookmark(@Body UpdateBookmarkRequestDTO request);

    @GET
    public Single<ConfigResponse> requestSkyConfigFromGTM(@Url String url, @HeaderMap Map<String,String> headers);

    @GET
    public Single<TermsResponse> requestTermsAndConditionsFromSky(@Url String url, @HeaderMap Map<String,String> headers);

    @GET
    Single<MPXChannelResponseDTO> getMPXChannels(@Url String url);


}
