/*
 * Requests a live-stream concurrency lock by appending the profile id, a fixed client id, the
 * URL-encoded token and format parameters to the given stream URL. It returns the reply body
 * unchanged. The service is built with RetrofitUtil.getRawService rather than getService.
 */
package nz.co.solrovik.skyconrad.network.retrofit.request;

import android.content.Context;

import io.reactivex.Single;

import java.util.Map;

import nz.co.solrovik.skyconrad.utils.RetrofitUtil;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;
import nz.co.solrovik.vod.playervod.PlaybackRestService;

public class GetStreamUrlRequest extends MPXRequest<PlaybackRestService, String, String> {

    private Context context;
    private String streamUrl;
    private String authToken;

    public GetStreamUrlRequest(Context context, String streamUrl, String authToken) {
        super(context);
        this.context = context;
        this.streamUrl = streamUrl;
        this.authToken = authToken;
    }

    @Override
    protected PlaybackRestService getEndpoint() {
        return RetrofitUtil.getRawService(getHeaders(), getBaseUrl(), getServiceClass());
    }

    /**
     * After MPXRequest renews the token on a 401, this replaces the stored token so the rerun
     * sends the new one.
     */
    @Override
    void onMpxTokenRenewed(String mpxToken) {
        authToken = mpxToken;
    }

    @Override
    protected Map<String, String> getHeaders() {
        return super.getHeaders();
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
    protected Single<String> getEndpoint(PlaybackRestService service) {
        return requestLiveStream(service);
    }

    /**
     * The stream URL must already contain a query string, since parameters are joined with "&".
     * Example: URL "S?x=1", profile "p1" and encoded token "t" give
     * "S?x=1&username=p1&clientid=…&auth=t&format=SMIL&formats=m3u".
     */
    protected Single<String> requestLiveStream(PlaybackRestService service) {
        String encodedMPXToken = Utils.utf8Encode(authToken, "");
        String authProfileId = SkySharedPrefData.getAuthProfileID(context);
        return service.getLiveStreamingConcurrencyLock(String.format("%s&username=%s&clientid=sky-iphone&auth=%s&format=SMIL&formats=m3u",
                streamUrl,
                authProfileId,
                encodedMPXToken));
    }

    @Override
    protected String dealWithResponse(String response) {
        return parseStreamUrl(response);
    }

    /**
     * Returns the reply as it is, so only a null reply fails (with EmptyDataException from
     * BaseRequest).
     */
    protected String parseStreamUrl(String result) {
        return result;
    }

}
