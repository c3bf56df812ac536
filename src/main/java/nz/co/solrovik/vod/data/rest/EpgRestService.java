/*
 * Declares the EPG operations, both resolved through the shared Retrofit from RestModule, whose
 * RxJava2 adapter lets them return a Single and an Observable.
 */
package nz.co.solrovik.vod.data.rest;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Map;

import nz.co.solrovik.skyconrad.network.response.sky.SearchResponse;
import nz.co.solrovik.vod.data.rest.dto.EpgDTO;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Defines available REST operations for EPG search and events.
 */
public interface EpgRestService {

    @GET(".")
    Single<SearchResponse> doSearchRequest(@Query(value = "search") String searchString,
                                           @Query(value = "limit") String limit,
                                           @Query(value = "offset") String offset,
                                           @Query(value = "sort") String sort,
                                           @Query(value = "sortorder") String sortorder,
                                           @Query(value = "channel") String channel,
                                           @Query(value = "start") String start);

    /**
     * The caller passes the whole URL, which replaces the base URL, and every map entry becomes a
     * query parameter; the Observable emits one decoded EpgDTO per call.
     */
    @GET
    Observable<EpgDTO> getEvents(@Url String baseUrl, @QueryMap Map<String, String> options);

}
