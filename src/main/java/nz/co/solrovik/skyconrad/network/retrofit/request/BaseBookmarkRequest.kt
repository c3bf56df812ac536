/*
 * Shared base for bookmark service calls: it builds a VODMPXRestService against the bookmark base
 * URL, authenticated with Basic auth derived from an MPX token. Subclasses supply the call and the
 * response handling. The token is mutable so that onMpxTokenRenewed can swap it in before a retry.
 * getHeaders builds a fresh map on every call, so each createService picks up the current token.
 */
package nz.co.solrovik.skyconrad.network.retrofit.request

import android.content.Context
import android.util.Base64

import java.util.HashMap

import nz.co.solrovik.skyconrad.utils.RetrofitUtil
import nz.co.solrovik.skyconrad.utils.VODUtils
import nz.co.solrovik.vod.playervod.VODMPXRestService

abstract class BaseBookmarkRequest<R>
/**
 * Creates a new backend request with the supplied parameters
 */
(context: Context, private var mpxToken: String) : MPXRequest<VODMPXRestService, R, R>(context) {
    override fun getEndpoint(): VODMPXRestService {
        return createService()
    }

    /**
     * The retry after a renewal sends the new token.
     */
    override fun onMpxTokenRenewed(mpxToken: String) {
        this.mpxToken = mpxToken
    }

    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        // The token is the password with an empty user name: ":token" is Base64-encoded, and
        // NO_WRAP keeps line breaks out of the header value.
        val s = "Basic " + Base64.encodeToString((":$mpxToken").toByteArray(), Base64.NO_WRAP)
        headers["Authorization"] = s
        headers["Accept"] = "application/json"

        return headers
    }

    override fun getBaseUrl(): String {
        return VODUtils.bookmark
    }

    override fun getServiceClass(): Class<VODMPXRestService> {
        return VODMPXRestService::class.java
    }

    protected fun createService(): VODMPXRestService {
        return RetrofitUtil.getService(headers, baseUrl, serviceClass)
    }
}
