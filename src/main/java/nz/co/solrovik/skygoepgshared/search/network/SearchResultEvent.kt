/*
 * Search result event record; @Keep stops code shrinking from removing or renaming it, and
 * relatedEvents nests further events of this type.
 */
package nz.co.solrovik.skygoepgshared.search.network

import androidx.annotation.Keep

@Keep 
data class SearchResultEvent(
        var id: String,
        var title: String,
        var synopsis: String?,
        var channelNumber: Int,
        var start: Long,
        var end: Long,
        var rating: String?,
        var seriesId: String?,
        var genres: Array<String>?,
        var relatedEvents: List<SearchResultEvent>?
) : SearchResultItem
