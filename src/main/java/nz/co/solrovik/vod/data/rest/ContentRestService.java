/*
 * Declares one Retrofit GET whose full target URL is supplied per call, returning a Call that the
 * Gson converter decodes into a ContentDTO.
 */
package nz.co.solrovik.vod.data.rest;

import nz.co.solrovik.vod.data.rest.dto.ContentDTO;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * Defines available REST operations.
 */
public interface ContentRestService {

    @GET
    public Call<ContentDTO> getContents(@Url String url);

}
