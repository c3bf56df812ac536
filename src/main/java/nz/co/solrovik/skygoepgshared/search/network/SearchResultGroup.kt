/*
 * Named category of search events; events may be null.
 */
package nz.co.solrovik.skygoepgshared.search.network

import androidx.annotation.Keep

@Keep
data class SearchResultGroup(
        var category: String,
        var events: List<SearchResultEvent>?
) : SearchResultItem
