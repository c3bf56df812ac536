/*
 * Fetches the bookmarks for a season from the bookmark service and mirrors them into the local
 * bookmark store. fetchBookmarks issues the call with a possibly null season id. dealWithResponse
 * then hands the result to saveBookmarks, which converts each server entry into a local Bookmark
 * unless the local copy still has unsynced changes, and then returns the server list.
 */
package nz.co.solrovik.skyconrad.network.retrofit.request

import android.content.Context

import io.reactivex.Single

import nz.co.solrovik.skyconrad.network.response.mpx.BookmarkResponse
import nz.co.solrovik.skyconrad.utils.DateFormatUtil
import nz.co.solrovik.vod.data.dao.BookmarkDao
import nz.co.solrovik.vod.data.model.Bookmark
import nz.co.solrovik.vod.playervod.VODMPXRestService

import timber.log.Timber

class GetBookmarksRequest(context: Context, mpxToken: String, private val seasonId: String?) :
        BaseBookmarkRequest<List<BookmarkResponse>>(context, mpxToken) {


    override fun getEndpoint(restService: VODMPXRestService): Single<List<BookmarkResponse>> {
        return fetchBookmarks(restService)
    }


    override fun dealWithResponse(response: List<BookmarkResponse>): List<BookmarkResponse>? {
        return saveBookmarks(response)
    }

    protected fun fetchBookmarks(restService: VODMPXRestService): Single<List<BookmarkResponse>> {
        return restService.getBookmarks(seasonId)
    }

    protected fun saveBookmarks(response: List<BookmarkResponse>): List<BookmarkResponse> {
        val bookmarkDao = BookmarkDao()
        val localBookmarks = java.util.ArrayList<Bookmark>()
        Timber.d("get bookmarks success " + response.size)
        // map is used only for its side effects; the mapped list is discarded and the results
        // collect in localBookmarks.
        response.map { bookmarkResponse ->
            //do we have a local bookmark that needs syncing? if so don't overwrite it!
            val localBookmark = bookmarkDao.getBookmarkByContentIdAndSeasonId(bookmarkResponse.subjectId, bookmarkResponse.seasonId)
            // A local bookmark with isSynced false holds progress not yet sent to the server, so
            // the server copy is skipped for it; a missing or already synced local bookmark is
            // replaced.
            if (localBookmark != null && !localBookmark.isSynced) {
                Timber.d("bookmark is not synced")
            } else {
                //convert from rest response to local realm model for bookmark
                val bookmark = Bookmark(bookmarkResponse.subjectId,
                        bookmarkResponse.seasonId,
                        DateFormatUtil.getTimeStamp(bookmarkResponse.added, "yyyy-MM-dd'T'HH:mm:ss.SSSZ"),
                        DateFormatUtil.getTimeStamp(bookmarkResponse.updated, "yyyy-MM-dd'T'HH:mm:ss.SSSZ"),
                        bookmarkResponse.time,
                        bookmarkResponse.duration)
                // Flagged as synced because it matches the server state, so a later fetch may
                // overwrite it again.
                bookmark.isSynced = true
                localBookmarks.add(bookmark)
            }

        }
        bookmarkDao.markAsDeleted(true)// make sure anything that hasn't been updated is treated as deleted
        bookmarkDao.save(localBookmarks)
        // Returns the full server list, including the entries skipped above, not the saved local
        // models.
        return response
    }



}
