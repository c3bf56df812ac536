/*
 * Runs a keyword search against the EPG search endpoint and turns the SearchResponse into a list
 * of Event objects. doSearch sends the paging values, the sort field and direction, the channel
 * ids and the current synchronised time, all as strings. dealWithResponse delegates the parsing to
 * SearchResponse.parseEventsArray. The headers are the generic set with a JSON content type added.
 */
package nz.co.solrovik.skyconrad.network.retrofit.request

import android.content.Context

import io.reactivex.Single

import java.util.ArrayList

import nz.co.solrovik.skyconrad.managers.SkyMasterManager
import nz.co.solrovik.skyconrad.model.Event
import nz.co.solrovik.skyconrad.network.response.sky.SearchResponse
import nz.co.solrovik.skyconrad.utils.VODUtils
import nz.co.solrovik.vod.data.rest.EpgRestService

class SearchRequest(private var context: Context, private val keyword: String, private val offset: Int, private val limit: Int, private val sort: String?, private val ascendingDescending: String, private val commaSeparatedChannelIds: String)
    : BaseRequest<EpgRestService, SearchResponse, ArrayList<Event>>() {

    override fun getBaseUrl(): String {
        // The trailing slash is appended because Retrofit requires a base URL to end in "/".
        return VODUtils.epgSearchUrl + "/"
    }

    override fun getHeaders(): Map<String, String> {
        val headers = VODUtils.getGenericHeaders(context)
        // Writes into the map returned by getGenericHeaders, so this relies on that map being
        // mutable.
        headers.put("Content-Type", "application/json")
        return headers
    }

    override fun getServiceClass(): Class<EpgRestService> {
        return EpgRestService::class.java;
    }

    override fun getEndpoint(restService: EpgRestService): Single<SearchResponse> {
        return doSearch(restService)
    }

    override fun dealWithResponse(response: SearchResponse): ArrayList<Event> {
        return parseEvents(response)
    }

    protected fun doSearch(restService: EpgRestService): Single<SearchResponse> {
        // Time is sent in whole seconds using integer division; for example, 12345678 ms becomes
        // "12345".
        return restService.doSearchRequest(keyword, limit.toString(),
                offset.toString(), sort, ascendingDescending, commaSeparatedChannelIds,
                (SkyMasterManager.getSynchronisedDateTime().timeInMillis / 1000).toString())
    }

    protected fun parseEvents(response: SearchResponse): java.util.ArrayList<Event> {
        return SearchResponse.parseEventsArray(response)
    }
}
