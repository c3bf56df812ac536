package nz.co.solrovik.vod.auth;

import io.reactivex.Single;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface LoginRestService {

    /**
     * REST WEBSERVICE CALL
     *
     * @param url  url of login rest service url.
     * @param body request data.
     * @return the annotated call method.
     */
    @POST
    Call<LoginResponseDataDTO> getAuthToken(@Url String url, @Body LoginRequestDataDTO body);

    /**
     * REST WEBSERVICE CALL
     *
     * @param url  url of login rest service url.
     * @param body request data.
     * @return the annotated call method.
     */
    @POST
    Call<RenewTokenResponseDTO> renewAuthToken(@Url String url, @Body RenewTokenRequestDTO body);

    /**
     * REST WEBSERVICE CALL
     *
     * @param url          url of login rest service url.
     * @param body         request data.
     * @param sessionToken session token to renew.
     * @return the annotated call method.
     */
    @POST
    Single<RenewTokenResponseDTO> renewSkyAuthToken(@Url String url, @Body RenewSkyTokenRequestDTO body,
                                                    @Header("Sky-X-Access-Token") String sessionToken);

    /**
     * REST WEBSERVICE CALL
     *
     * @param url          url of userdata rest service url.
     * @param appName      name of the app product.
     * @param email        email of the user.
     * @param sessionToken session token for authentication.
     * @return the annotated call method.
     */
    @GET
    Call<UserDataResponseDTO> getUserData(@Url String url,
                                          @Query("appName") String appName,
                                          @Query("email") String email,
                                          @Header("Sky-X-Access-Token") String sessionToken);

    /**
     * REST WEBSERVICE CALL
     *
     * @param url          method url to be called to fetch subs
     * @param profileID    id of the profile for whom the subs should be fetched
     * @param sessionToken session token for authentication
     * @return the annotated call method.
     */
    @GET
    Call<OnlineSubscriptionResponseDTO> getOnlineSubs(@Url String url, @Query("profileId") String profileID, @Header("Sky-X-Access-Token") String sessionToken);

}
