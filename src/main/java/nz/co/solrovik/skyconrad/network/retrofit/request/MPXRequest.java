/*
 * Base for calls to the token-protected playback service. It supplies one shared set of JSON and
 * API-key headers. On a 401 reply it fetches a new token with GetMPXTokenRequest, passes the token
 * to onMpxTokenRenewed and reruns getData.
 */
package nz.co.solrovik.skyconrad.network.retrofit.request;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.HashMap;
import java.util.Map;

import nz.co.solrovik.skyconrad.utils.VODUtils;
import nz.co.solrovik.vod.data.rest.dto.MPXTokenDTO;

import retrofit2.HttpException;

import timber.log.Timber;

public abstract class MPXRequest<T, R, M> extends BaseRequest<T, R, M> {

    /**
     * Static and returned directly by getHeaders, so every request shares this one map, and a
     * change to it affects all of them.
     */
    private static final Map<String, String> HEADERS = new HashMap<>();

    static {
        HEADERS.put("Accept", "application/json");
        HEADERS.put("Content-Type", "application/json;charset=UTF-8");
        HEADERS.put("Sky-X-Forwarded-for", "test");
        HEADERS.put("x-api-key", VODUtils.SkyGo_API_KEY);
    }

    private Context context;
    private boolean canRenewToken = true;

    public MPXRequest(Context context) {
        this.context = context;
    }

    @Override
    protected Map<String, String> getHeaders() {
        return HEADERS;
    }

    @Override
    Single handleError(Throwable err) {
        if (err instanceof HttpException) {
            if (((HttpException) err).code() == 401 && canRenewToken) {
                Timber.d(err, "renew Mpx token");
                // Cleared before the renewal starts, so a second 401 on the same instance,
                // including one from the rerun, goes to the caller.
                canRenewToken = false;
                return new GetMPXTokenRequest(context).getData()
                        .flatMap(this::retryAfterTokenRenew);
            }
        }
        return Single.error(err);
    }

    /**
     * Calls onMpxTokenRenewed before getData, so a subclass can update its token before the call
     * is rebuilt.
     */
    private SingleSource retryAfterTokenRenew(MPXTokenDTO mpxTokenDTO) throws Exception {
        Timber.d("renew Mpx token success");
        onMpxTokenRenewed(mpxTokenDTO.getToken());
        return getData();
    }

    /**
     * Called with the renewed token before the retry; requests that send a token of their own
     * take it here.
     */
    void onMpxTokenRenewed(String mpxToken) {
    }
}
