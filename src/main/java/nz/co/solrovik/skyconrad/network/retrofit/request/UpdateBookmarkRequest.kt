/*
 * Sends one bookmark update to the bookmark service. When the HTTP status is successful, it flags
 * the matching local bookmark as synced by subject and season id. The raw Retrofit response is
 * passed back unchanged, so callers can inspect failures themselves.
 */
package nz.co.solrovik.skyconrad.network.retrofit.request

import android.content.Context

import io.reactivex.Single

import nz.co.solrovik.vod.data.dao.BookmarkDao
import nz.co.solrovik.vod.data.rest.dto.UpdateBookmarkRequestDTO
import nz.co.solrovik.vod.playervod.VODMPXRestService

import retrofit2.Response

import timber.log.Timber

class UpdateBookmarkRequest(context: Context, mpxToken: String, private val requestDto: UpdateBookmarkRequestDTO) :
        BaseBookmarkRequest<Response<Void>>(context, mpxToken) {


    override fun getEndpoint(restService: VODMPXRestService): Single<Response<Void>> {
        return sendUpdate(restService)
    }

    override fun dealWithResponse(response: Response<Void>): Response<Void>? {
        return handleUpdateResponse(response)
    }

    protected fun sendUpdate(restService: VODMPXRestService): Single<Response<Void>> {
        return restService.updateBookmark(requestDto)
    }

    protected fun handleUpdateResponse(response: Response<Void>): Response<Void> {
        Timber.d(Thread.currentThread().name + " " + requestDto)
        //mark synced in db
        val bookmarkDao = BookmarkDao()
        // On a non-2xx status the local bookmark stays unsynced, so GetBookmarksRequest will not
        // overwrite it.
        if (response.isSuccessful) {
            bookmarkDao.markAsSynced(requestDto.subjectId, requestDto.seasonId)
        }
        return response
    }

}
