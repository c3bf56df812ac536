/*
 * Receives home screen data: all rails, continue-watching items and watchlist contents.
 */
package nz.co.solrovik.vod.ui.home

import nz.co.solrovik.vod.data.model.Content

interface HomeView {
    fun updateAll(railList: ArrayList<Rail>)
    fun updateBookmark(bookmarkItems: ArrayList<BookmarkItem>)
    fun updateWatchlist(contentList: ArrayList<Content>)

}
