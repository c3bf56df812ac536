/*
 * Pairs a bookmark with its Content and, for episodes, the episode's SubContent.
 */
package nz.co.solrovik.vod.ui.home

import nz.co.solrovik.vod.data.model.Bookmark
import nz.co.solrovik.vod.data.model.Content
import nz.co.solrovik.vod.data.model.SubContent

data class BookmarkItem(val content: Content, val subContent: SubContent?, val bookmark: Bookmark)
