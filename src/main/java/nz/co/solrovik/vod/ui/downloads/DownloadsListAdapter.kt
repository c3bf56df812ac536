/*
 * Turns downloadable models into collapsible list rows: a series becomes a group row holding its
 * episodes as children, and a single event becomes an event row. Each new row's expanded flag is
 * copied from the currently rendered row with the same id, so a user's expand or collapse survives
 * a data refresh. Series not yet shown default to expanded and events to collapsed.
 * ListItemDiffCallback then decides which rows change on screen.
 */
package nz.co.solrovik.vod.ui.downloads

import nz.co.solrovik.skyconrad.R
import nz.co.solrovik.skygoepgshared.ui.collapsiblelist.CollapsibleListAdapter
import nz.co.solrovik.skygoepgshared.ui.collapsiblelist.models.CollapsibleListItem
import nz.co.solrovik.vod.ui.downloads.models.DownloadListEventItem
import nz.co.solrovik.vod.ui.downloads.models.DownloadListGroupItem
import nz.co.solrovik.vod.ui.downloads.models.DownloadableEvent
import nz.co.solrovik.vod.ui.downloads.models.DownloadableItem
import nz.co.solrovik.vod.ui.downloads.models.DownloadableSeries

class DownloadsListAdapter(
    private val downloadItemCallback: DownloadItemCallback,
    private val contentCallback: DownloadStateView.ContentCallback
) : CollapsibleListAdapter(ListItemDiffCallback()) {

    override val headerLayoutID = R.layout.item_downloads_group
    override val itemLayoutID = R.layout.item_downloads_event

    /**
     * The cast throws ClassCastException for data that is not a DownloadableItem.
     */
    override fun createListItem(item: Any, expanded: Boolean): CollapsibleListItem {
        return createItem(item as DownloadableItem, expanded)
    }

    protected fun createItem(
        data: DownloadableItem,
        expanded: Boolean
    ): CollapsibleListItem {
        return if (data is DownloadableSeries) {
            val children = addEventChildren(data.episodes)

            val expandedState = findExpandedState(data) ?: true

            DownloadListGroupItem(
                data,
                children,
                downloadItemCallback,
                expandedState
            )
        } else if (data is DownloadableEvent) {
            val expandedState = findExpandedState(data) ?: false

            DownloadListEventItem(
                data,
                expanded,
                downloadItemCallback,
                contentCallback,
                expandedState
            )
        } else {
            // Only the series and event subtypes are handled; any other DownloadableItem aborts
            // list building.
            throw RuntimeException("Unknown downloads list item: ${data.javaClass}")
        }
    }

    /**
     * Linear search of renderedItems by id, returning null when the item is not on screen yet, so
     * each caller picks its own default. Example: a series collapsed on screen keeps
     * expanded=false when its data is rebuilt.
     */
    private fun findExpandedState(item: DownloadableItem): Boolean? {
        return renderedItems.asSequence()
            .firstOrNull { it.id == item.id }
            ?.expanded
    }

    /**
     * Replaces each group row with an expanded copy and keeps event rows unchanged, then redraws.
     * The diff sees those rows as changed because expanded is compared.
     */
    fun expandAllSeriesItems() {
        items = items.map {
            if (it is DownloadListGroupItem) {
                it.copyItem(it.children, true)
            } else it
        }

        refreshRenderedList()
    }
}
