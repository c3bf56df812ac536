/*
 * Pushes bookmarks that are not yet synced to the server, fetching an MPX token first when none is
 * held. syncBookmarks uses the inherited isSyncing flag to stop runs from overlapping, and it
 * needs an access token to start. It then goes either through a token request or straight into
 * buildUnsyncedRequests, which reads unsynced rows from the DAO and sends one
 * UpdateBookmarkRequest per row. The flag is cleared in both the success and the error handler, so
 * a failed run does not block the next one.
 */
package nz.co.solrovik.vod.data.sync

import android.annotation.SuppressLint
import android.content.Context
import io.reactivex.Single
import javax.inject.Inject
import javax.inject.Named
import nz.co.solrovik.skyconrad.network.retrofit.request.GetMPXTokenRequest
import nz.co.solrovik.skyconrad.network.retrofit.request.UpdateBookmarkRequest
import nz.co.solrovik.skyconrad.utils.LogUtils
import nz.co.solrovik.vod.auth.UserManager
import nz.co.solrovik.vod.data.dao.BookmarkDao
import nz.co.solrovik.vod.data.rest.dto.UpdateBookmarkRequestDTO
import retrofit2.Response
import timber.log.Timber

class BookmarkSync @Inject constructor(private val bookmarkDao: BookmarkDao,
                                       private val context: Context,
                                       @param:Named("sky_access_token") private val token: String?,
                                       @param:Named("mpx_token") private var mpxToken: String?): ChildSync() {

    companion object {
        private val logTag = BookmarkSync::class.java.simpleName
    }

    override fun sync() {
        syncBookmarks()
    }

    @SuppressLint("CheckResult")
    internal fun syncBookmarks() {
        Timber.d("Sync Bookmark.")
        // When a run is already in progress or no access token was injected, the method only logs
        // and returns.
        if (!isSyncing && token != null) {
            Timber.d("Start syncing.")
            isSyncing = true

            val single =
                    if (mpxToken == null) {
                        GetMPXTokenRequest(context)
                                .data
                                .flatMap {
                                    // The token is stored before buildUnsyncedRequests runs,
                                    // because that method dereferences mpxToken with !!. It is
                                    // also cached in UserManager, and later runs take the else
                                    // branch.
                                    mpxToken = it.token
                                    UserManager.getInstance(context).mpxToken = mpxToken
                                    buildUnsyncedRequests()
                                }
                    } else {
                        buildUnsyncedRequests()
                    }
            single.subscribe(
                    { this.isSyncing = false
                        Timber.d("success")},
                    { e ->
                        LogUtils.logException(e)
                        this.isSyncing = false
                    }
            )
        } else {
            Timber.d(logTag, "Sync Bookmark.")
        }
    }

    /**
     * Reads unsynced bookmarks when called and emits one list holding every request's response.
     * When there are none, it emits an empty list without making any request.
     */
    private fun buildUnsyncedRequests(): Single<List<Response<Void>>> {
        return bookmarkDao.getUnsyncedBookmark().let{
            when (it.size) {
                0 -> Single.just<List<Response<Void>>>(mutableListOf())
                else -> Single.merge(
                        it.map {
                            Timber.d(it.toString())
                            // Merge subscribes to all requests together, so responses arrive in
                            // completion order, not in bookmark order.
                            UpdateBookmarkRequest(context, mpxToken!!, UpdateBookmarkRequestDTO(
                                    time = it.time,
                                    duration = it.duration,
                                    subjectId = it.contentId,
                                    seasonId = it.seasonId)).data
                        }
                ).toList()
            }
        }
    }
}
