package nz.co.solrovik.vod.auth;

import androidx.annotation.Keep;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.Url;


@Keep
interface DeviceRestService {
    
    /**
     * REST WEBSERVICE CALL
     *
     * @param url         url of device rest servcie url.
     * @param product     product name.
     * @param profileId   profile id of the logged.
     * @param accessToken session token for authentication.
     * @return the annotated call method.
     */
    @GET
    Call<DeviceResponseDTO> getDevices(@Url String url, @Query("product") String product, @Query("profileId") String profileId, @Header("Sky-X-Access-Token") String accessToken);
    
    @DELETE
    Call<Void> removeDevice(@Url String url, @Query("product") String product, @Query("profileId") String profileId,
                            @Query("forceDelete") boolean forceDelete, @Header("Sky-X-Access-Token") String accessToken);
    
    @PUT
    Call<DeviceResponseDTO.DeviceInfo> renameDevice(@Url String url, @Query("product") String product, @Query("profileId") String profileId,
                                              @Body RenameDeviceRequestDTO body, @Header("Sky-X-Access-Token") String accessToken);
    
    
}
