/*
 * Turns search results into collapsible list rows: createListItem casts the data, then
 * buildResultItem makes each group an expanded header with its events as children, and each event
 * a subclass-built row.
 */
package nz.co.solrovik.skygoepgshared.search

import nz.co.solrovik.skygoepgshared.R
import nz.co.solrovik.skygoepgshared.search.models.SearchResultListHeaderItem
import nz.co.solrovik.skygoepgshared.search.network.SearchResultEvent
import nz.co.solrovik.skygoepgshared.search.network.SearchResultGroup
import nz.co.solrovik.skygoepgshared.search.network.SearchResultItem
import nz.co.solrovik.skygoepgshared.ui.collapsiblelist.CollapsibleListAdapter
import nz.co.solrovik.skygoepgshared.ui.collapsiblelist.models.CollapsibleListItem

abstract class SearchResultListAdapter : CollapsibleListAdapter(ListItemDiffCallback()) {

    override val headerLayoutID: Int = R.layout.item_search_result_header
    override val itemLayoutID: Int = R.layout.item_search_result_event
    /**
     * Subclasses supply the concrete event row; markAsChild arrives unchanged from createListItem.
     */
    abstract fun createEventItem(data: SearchResultEvent, markAsChild: Boolean): CollapsibleListItem

    /**
     * Data that is not a SearchResultItem fails this cast with ClassCastException before reaching
     * buildResultItem.
     */
    override fun createListItem(data: Any, markAsChild: Boolean): CollapsibleListItem =
            buildResultItem(data as SearchResultItem, markAsChild)

    protected fun buildResultItem(data: SearchResultItem, markAsChild: Boolean): CollapsibleListItem = when (data) {
        is SearchResultGroup -> SearchResultListHeaderItem("__${data}.category", data.category, addEventChildren(data.events), true)
        is SearchResultEvent -> createEventItem(data, markAsChild)
        else -> throw RuntimeException("Unknown list item type: ${data.javaClass}")
    }
}
