/*
 * Builds the home screen for a HomeView from local Realm data: it turns the ordered home feed into
 * rails and the stored bookmarks into continue-watching items, then pushes both to the view. Realm
 * change listeners on the feed and bookmark results, plus EventBus events for service and
 * watchlist updates, re-run these builders so the view follows the data. updateBookmark requests
 * bookmarks from the network, first fetching and caching an MPX token when none is held. The
 * constructor registers everything and fills the view once, so release must be called afterwards
 * to detach listeners, cancel the request and unregister from EventBus.
 */
package nz.co.solrovik.vod.ui.home

import android.content.Context
import android.text.TextUtils
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.realm.RealmResults
import kotlin.math.max
import nz.co.solrovik.skyconrad.managers.SkyConfigManager
import nz.co.solrovik.skyconrad.network.response.mpx.BookmarkResponse
import nz.co.solrovik.skyconrad.network.retrofit.request.GetBookmarksRequest
import nz.co.solrovik.skyconrad.network.retrofit.request.GetMPXTokenRequest
import nz.co.solrovik.vod.auth.UserManager
import nz.co.solrovik.vod.data.dao.BookmarkDao
import nz.co.solrovik.vod.data.dao.ContentDao
import nz.co.solrovik.vod.data.dao.FeaturedContentDao
import nz.co.solrovik.vod.data.dao.HomeFeedDao
import nz.co.solrovik.vod.data.dao.SubContentDao
import nz.co.solrovik.vod.data.model.Bookmark
import nz.co.solrovik.vod.data.model.Content
import nz.co.solrovik.vod.data.model.HomeFeedDetail
import nz.co.solrovik.vod.data.model.SubContent
import nz.co.solrovik.vod.data.sync.ServiceEvent
import nz.co.solrovik.vod.data.sync.WatchlistUpdateEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

class HomeDataSource(val context: Context, private val homeView: HomeView) {

    private val homeFeedDao = HomeFeedDao()
    private val contentDao = ContentDao()
    private val featuredContentDao = FeaturedContentDao()
    private val bookmarkDao = BookmarkDao()

    private var bookmarkDisposable: Disposable? = null
    private var pendingDisposable: Disposable? = null

    /**
     * Held in fields so their change listeners stay attached and release can remove them, since
     * Realm stops notifying results that are no longer referenced.
     */
    private var homeFeedDetails: RealmResults<HomeFeedDetail>
    private var bookmarks: RealmResults<Bookmark>

    init {
        homeFeedDetails = homeFeedDao.allFeedsSortedByOrder
        bookmarks = bookmarkDao.getBookmarks()
        // From here until release, onServiceEvent and onWatchlistEvent are delivered on the main
        // thread.
        EventBus.getDefault().register(this)
        UserManager.getInstance(context).getWatchlistContents()

        // A bookmark change rebuilds only the continue-watching list from the new results, while
        // any feed change rebuilds every rail.
        bookmarks.addChangeListener { bookmarks -> updateContinueWatching(bookmarks) }
        homeFeedDetails.addChangeListener { feeds -> updateHomeScreenRails() }

        // Change listeners fire only on later changes, so both builders run once here to fill the
        // view at start.
        updateHomeScreenRails()
        updateContinueWatching(bookmarks)
    }

    fun updateBookmark() {
        val mpxToken = UserManager.getInstance(context).mpxToken
        // With no cached token, the token request runs first and flatMap chains the bookmarks
        // request onto its result.
        var disposable = if (mpxToken == null) {
            GetMPXTokenRequest(context).data
                    .flatMap { tokenResponse ->
                        UserManager.getInstance(context).mpxToken = tokenResponse.token
                        GetBookmarksRequest(context, tokenResponse.token, null).data
                    }
        } else GetBookmarksRequest(context, mpxToken, null).data
        // Kept so release can cancel a request still in flight. Results go to BookmarksConsumer
        // and failures to ErrorConsumer.
        bookmarkDisposable = disposable.subscribe(BookmarksConsumer, ErrorConsumer)
    }

    private object BookmarksConsumer : Consumer<List<BookmarkResponse>> {
        override fun accept(responses: List<BookmarkResponse>) {
            onBookmarksLoaded(responses)
        }

        fun onBookmarksLoaded(responses: List<BookmarkResponse>) {
            // do nothing
        }
    }

    /**
     * Bookmarks with no seasonId map straight to their Content. Season bookmarks resolve through
     * the season's Content and the episode's SubContent. Any bookmark whose content is not stored
     * is dropped, and the result goes to homeView.updateBookmark.
     */
    private fun updateContinueWatching(bookmarks: RealmResults<Bookmark>?) {
        // Returns null when the bookmarked episode is not stored. When playback is near the end,
        // it moves the item on to the episode with the next episodeNumber, so continue watching
        // offers what comes next.
        fun createBookmarkItem(content: Content, dao: SubContentDao, bookmark: Bookmark): BookmarkItem? {
            var mutableBookmark = bookmark
            val subContent = dao.viewById(mutableBookmark.contentId)
            return if (subContent != null) {
                var newSubContent: SubContent? = subContent
                val currentEpisodeNumber = subContent.episodeNumber
                // The percentage is applied to duration/1000, floored at
                // autoPlayEndBoardThreshold, then scaled back by 1000. For example, with duration
                // 2,400,000, percentage 5 and threshold 30: 2400×5 = 12000, ×0.01 = 120, max(120,
                // 30) = 120, giving 120,000. With duration 300,000 the percentage gives 15, so the
                // floor of 30 wins and gives 30,000.
                val subContentThreshold = SkyConfigManager.autoPlayEndBoardPercentage * (mutableBookmark.duration / 1000)
                val subContentTime = max((subContentThreshold * 0.01).toInt(), SkyConfigManager.autoPlayEndBoardThreshold) * 1000
                if ((mutableBookmark.duration - mutableBookmark.time) <= subContentTime) {
                    val sortedSubContents = content.subContent.sortedBy { it.episodeNumber }
                    // -1 when the current episode is not in the season
                    val index = sortedSubContents.indexOfFirst { it.episodeNumber == currentEpisodeNumber }
                    // The highest-numbered episode has no successor, so a finished final episode
                    // is shown as it is.
                    if (index < sortedSubContents.size - 1) {
                        newSubContent = sortedSubContents[index + 1]
                        // The replacement bookmark points at the next episode, keeps the added and
                        // updated timestamps of the finished one, and passes 0 for the last two
                        // fields.
                        mutableBookmark = Bookmark(
                                newSubContent!!.id, content.id, mutableBookmark.addedTimestamp,
                                mutableBookmark.updatedTimestamp, 0, 0
                        )
                    }
                }

                BookmarkItem(content, newSubContent, mutableBookmark)
            } else {
                null
            }
        }

        // Nothing is sent for null or unloaded results, so the view keeps its previous list.
        if (bookmarks == null || !bookmarks.isLoaded) return
        timber.log.Timber.d("updateContinueWatching")
        val subContentDao = SubContentDao()
        // The newest-first order and 20-item cap come from groupBySeasonId, and mapNotNull keeps
        // that order while dropping unresolved bookmarks.
        val bookmarkItems = bookmarks.groupBySeasonId().mapNotNull { bookmark ->
            when {
                bookmark == null -> null
                TextUtils.isEmpty(bookmark.seasonId) -> {
                    val content = contentDao.viewById(bookmark.contentId)
                    if (content != null) BookmarkItem(content, null, bookmark) else null
                }
                else -> {
                    val content = contentDao.viewById(bookmark.seasonId)
                    if (content != null) createBookmarkItem(content, subContentDao, bookmark) else null
                }
            }
        }

        // The list is copied into an ArrayList because HomeView takes that type.
        homeView.updateBookmark(ArrayList(bookmarkItems))
    }

    /**
     * Bookmarks with no seasonId are all kept. Season bookmarks keep only the most recently
     * updated one per seasonId, so one series shows once. For example, season S updated at 100 and
     * 200 plus a film at 150 gives [S@200, film@150].
     */
    private fun RealmResults<Bookmark>.groupBySeasonId(): List<Bookmark> {
        val (seriesBookmarks, seasonBookmarks) = partition { TextUtils.isEmpty(it.seasonId) }
        val latestSeasonBookmarks = seasonBookmarks.groupBy { it.seasonId }.mapNotNull {
            it.value.maxByOrNull { bookmark -> bookmark.updatedTimestamp }
        }
        // Sorting before take(20) keeps the 20 most recently updated entries.
        return (seriesBookmarks + latestSeasonBookmarks)
                .sortedByDescending { it.updatedTimestamp }
                .take(20)
    }

    /**
     * setupRail codes used here: FEATURED 0, COMPACT 1, DEFAULT with no section 3, tvshows 4,
     * movies 5, sport 6, boxsets 7. Continue watching gets 8 and the watchlist gets 2, the types
     * HomeRailsListAdapter draws them with.
     */
    private fun updateHomeScreenRails() {
        timber.log.Timber.d("updateHomeScreenRails called")
        // Re-queried on every rebuild, so rails reflect the current feed order. A local, so the
        // change listener stays on the results held in the field.
        val homeFeedDetails = homeFeedDao.allFeedsSortedByOrder

        val rails = ArrayList<Rail>()
        // A feed with a null display adds no rail.
        for (homeFeed in homeFeedDetails) {
            val rail = Rail()
            if (homeFeed.display != null) {
                when {
                    homeFeed.display.equals("FEATURED", ignoreCase = true) -> {
                        rail.setupRail(0, homeFeed)
                        // The featured rail takes all stored featured content instead of querying
                        // by this feed.
                        val featuredContents = featuredContentDao.allFeaturedContent
                        rail.setFeaturedRailContent(featuredContents)
                    }
                    homeFeed.display.equals("COMPACT", ignoreCase = true) -> {
                        rail.setupRail(1, homeFeed)
                    }
                    homeFeed.display.equals("DEFAULT", ignoreCase = true) -> {
                        if (homeFeed.section != null) {
                            when {
                                // Each named section loads its items for this feed through
                                // getContentsFeed; only the rail type code differs between them.
                                homeFeed.section.equals("movies", ignoreCase = true) -> {
                                    rail.setupRail(5, homeFeed)
                                    val contents = contentDao.getContentsFeed(homeFeed)
                                    rail.setRailContent(contents)
                                }
                                homeFeed.section.equals("sport", ignoreCase = true) -> {
                                    rail.setupRail(6, homeFeed)
                                    val contents = contentDao.getContentsFeed(homeFeed)
                                    rail.setRailContent(contents)
                                }
                                homeFeed.section.equals("tvshows", ignoreCase = true) -> {
                                    rail.setupRail(4, homeFeed)
                                    val contents = contentDao.getContentsFeed(homeFeed)
                                    rail.setRailContent(contents)
                                }
                                homeFeed.section.equals("boxsets", ignoreCase = true) -> {
                                    rail.setupRail(7, homeFeed)
                                    val contents = contentDao.getContentsFeed(homeFeed)
                                    rail.setRailContent(contents)
                                }
                            }
                        } else {
                            rail.setupRail(3, homeFeed)
                            val contents = contentDao.getContentsFeed(homeFeed)
                            rail.setRailContent(contents)
                        }
                    }
                }
                rails.add(rail)
            }
        }

        // The two fixed rails get no feed. Their items are sent separately through updateBookmark
        // and updateWatchlist.
        val bookmarkRail = Rail().apply { setupRail(8, null) }
        val watchListRail = Rail().apply { setupRail(2, null) }

        // With more than two feed rails, the fixed rails sit at positions 2 and 3. For example,
        // [A,B,C] becomes [A,B,continue,watchlist,C], while [A] becomes [A,continue,watchlist].
        if (rails.size > 2) {
            rails.add(2, bookmarkRail)
            rails.add(3, watchListRail)
        } else {
            rails.add(bookmarkRail)
            rails.add(watchListRail)
        }

        // Replaces the view's whole rail list, fixed rails included.
        homeView.updateAll(rails)
    }

    private object ErrorConsumer : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            onBookmarksError(error)
        }

        fun onBookmarksError(error: Throwable) {
            // logged only; the next updateBookmark() call requests again
            Timber.e(error, "Bookmarks refresh failed")
        }
    }

    /**
     * Delivered on the main thread. Every status except FINISH rebuilds the rails from current
     * Realm data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onServiceEvent(event: ServiceEvent) {
        timber.log.Timber.d(event.status.toString())
        if (ServiceEvent.Status.FINISH != event.status) {
            updateHomeScreenRails()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWatchlistEvent(event: WatchlistUpdateEvent) {
        // Reads the current sorted watchlist from UserManager instead of the event, so the view
        // always gets the full list.
        val updatedList = UserManager.getInstance(context).sortedContentList
        homeView.updateWatchlist(updatedList)
    }

    /**
     * Must be called when the screen goes away. Otherwise Realm listeners and EventBus keep
     * calling into homeView.
     */
    fun release() {
        bookmarkDisposable?.dispose()
        pendingDisposable?.dispose()
        bookmarks.removeAllChangeListeners()
        homeFeedDetails.removeAllChangeListeners()
        EventBus.getDefault().unregister(this)
    }

    companion object
}
