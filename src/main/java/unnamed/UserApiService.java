package unnamed;

import java.util.ArrayList;

import nz.co.solrovik.vod.auth.OccurrenceDTO;
import nz.co.solrovik.vod.auth.RegisterUserRequestDTO;
import nz.co.solrovik.vod.auth.RegisterUserResponseDTO;
import nz.co.solrovik.vod.auth.UpdateParentalLevelRequestDTO;
import nz.co.solrovik.vod.auth.UpdateUserControlRequestDTO;
import nz.co.solrovik.vod.auth.UpdateUserPINRequestDTO;
import nz.co.solrovik.vod.auth.UserDataResponseDTO;
import nz.co.solrovik.vod.auth.WatchListData;
import nz.co.solrovik.vod.data.rest.dto.EventRecordRequestDTO;
import nz.co.solrovik.vod.data.rest.dto.SeriesRecordRequestDTO;
import nz.co.solrovik.vod.data.rest.dto.WatchlistRequestDTO;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The account service's REST operations: parental settings, registration and account linking,
 * decoders, remote recording and the watchlist. Every URL is given per call; the session token
 * goes in the Sky-X-Access-Token header.
 */
public interface UserApiService {

    @PUT
    Call<UserDataResponseDTO> updateParentalPin(@Url String url, @Query("product") String product,
                                                @Body UpdateUserPINRequestDTO body,
                                                @Header("Sky-X-Access-Token") String sessionToken);

    @PUT
    Call<UserDataResponseDTO> updateParentalLevel(@Url String url, @Query("product") String product,
                                                  @Body UpdateParentalLevelRequestDTO body,
                                                  @Header("Sky-X-Access-Token") String sessionToken);

    @PUT
    Call<UserDataResponseDTO> updateParentalControl(@Url String url, @Query("product") String product,
                                                    @Body UpdateUserControlRequestDTO body,
                                                    @Header("Sky-X-Access-Token") String sessionToken);

    @POST
    Call<Void> resetParentalPin(@Url String url, @Query("product") String product,
                                @Header("Sky-X-Access-Token") String sessionToken);

    @POST
    Call<RegisterUserResponseDTO> registerUser(@Url String url, @Query("product") String product,
                                               @Body RegisterUserRequestDTO body);

    @POST
    Call<RegisterUserResponseDTO> linkUserAccount(@Url String url, @Query("product") String product,
                                                  @Query("dateOfBirth") String dateOfBirth,
                                                  @Query("identifier") String identifier,
                                                  @Query("customerType") String customerType);

    @GET
    Call<OccurrenceDTO> getOccurrences(@Url String url, @Query("product") String product,
                                       @Query("accountNumber") String accountNumber,
                                       @Header("Sky-X-Access-Token") String sessionToken);

    @POST
    Call<Void> postSeriesRecord(@Url String url, @Body SeriesRecordRequestDTO body,
                                @Header("Sky-X-Access-Token") String sessionToken);

    @POST
    Call<Void> postEventRecord(@Url String url, @Body EventRecordRequestDTO body,
                               @Header("Sky-X-Access-Token") String sessionToken);

    @POST
    Call<WatchListData> addToWatchlist(@Url String url, @Body WatchlistRequestDTO body,
                                       @Header("Sky-X-Access-Token") String sessionToken);

    @DELETE
    Call<Void> removeFromWatchlist(@Url String url, @Header("Sky-X-Access-Token") String sessionToken);

    @GET
    Call<ArrayList<WatchListData>> getWatchlist(@Url String url, @Query("profileId") String profileId,
                                                @Query("partnerId") String partnerId,
                                                @Header("Sky-X-Access-Token") String sessionToken);
}
