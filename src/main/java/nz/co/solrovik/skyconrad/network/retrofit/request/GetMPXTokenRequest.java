/*
 * Fetches a playback token using the stored auth profile id, device id, partner id, device
 * description and session token, and stores the returned token in UserManager. A 403 reply
 * triggers one session renewal through AuthManagerKt.renewToken, after which the whole request
 * runs again. Because handleError is overridden without calling the parent method, MPXRequest's
 * 401 handling does not apply here.
 */
package nz.co.solrovik.skyconrad.network.retrofit.request;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import nz.co.solrovik.skyconrad.network.APIConstants;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.utils.VODUtils;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;
import nz.co.solrovik.vod.auth.AuthManagerKt;
import nz.co.solrovik.vod.auth.RenewTokenResponseDTO;
import nz.co.solrovik.vod.auth.UserManager;
import nz.co.solrovik.vod.data.rest.dto.MPXTokenDTO;
import nz.co.solrovik.vod.playervod.PlaybackRestService;

import retrofit2.HttpException;

import timber.log.Timber;

public class GetMPXTokenRequest extends MPXRequest<PlaybackRestService, MPXTokenDTO, MPXTokenDTO> {

    private Context context;
    /**
     * Separate from MPXRequest's private flag. It is cleared at the first renewal, so a second 403
     * on this instance fails instead of renewing again.
     */
    private boolean canRenewToken = true;
    
    public GetMPXTokenRequest(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected Class<PlaybackRestService> getServiceClass() {
        return PlaybackRestService.class;
    }

    @Override
    protected String getBaseUrl() {
        return "";
    }

    @Override
    protected Single<MPXTokenDTO> getEndpoint(PlaybackRestService service) {
        return requestMpxToken(service);
    }

    /**
     * Reads the session token from shared preferences on every call, so a rerun after renewal
     * sends whatever is stored at that point.
     */
    protected Single<MPXTokenDTO> requestMpxToken(PlaybackRestService service) {
        return service.getMPXToken(VODUtils.MPXTokenUrl, SkySharedPrefData.getAuthProfileID(context), Utils.getDeviceId(context), APIConstants.getPartnerID(), VODUtils.getDeviceDescription(),
                SkySharedPrefData.getAuthSessionToken(context));
    }

    @Override
    protected MPXTokenDTO dealWithResponse(MPXTokenDTO response) {
        return retryAfterTokenRenew(response);
    }

    /**
     * Stores the token in UserManager and returns the same object unchanged.
     */
    protected MPXTokenDTO retryAfterTokenRenew(MPXTokenDTO tokenDTO) {
        Timber.d("success");
        UserManager.getInstance(context).setMpxToken(tokenDTO.getToken());
        return tokenDTO;
    }

    @Override
    Single handleError(Throwable err) {
        if (err instanceof HttpException) {
            if (((HttpException) err).code() == 403 && canRenewToken) {
                canRenewToken = false;
                Timber.d("renewToken");
                return AuthManagerKt.renewToken(context)
                        .map(RenewTokenResponseDTO::getSessiontoken)
                        .flatMap(this::retryAfterRenew);
            }
        }
        return Single.error(err);
    }

    /**
     * The renewed session token string is not used here; getData rebuilds the service and reruns
     * the call.
     */
    private SingleSource retryAfterRenew(String s) throws Exception {
        Timber.d("renewToken success");
        return this.getData();
    }
}
