/*
 * Tells DiffUtil how to match and compare collapsible list rows. Rows are the same item when their
 * ids match. Their contents match only if the expanded flag is equal too and, for event rows, the
 * event data is equal. Any other row type is always treated as changed.
 */
package nz.co.solrovik.vod.ui.downloads

import androidx.recyclerview.widget.DiffUtil

import nz.co.solrovik.skygoepgshared.ui.collapsiblelist.models.CollapsibleListItem
import nz.co.solrovik.vod.ui.downloads.models.DownloadListEventItem
import nz.co.solrovik.vod.ui.downloads.models.DownloadListGroupItem

class ListItemDiffCallback : DiffUtil.ItemCallback<CollapsibleListItem>() {
    override fun areItemsTheSame(
        oldItem: CollapsibleListItem,
        newItem: CollapsibleListItem
    ) = oldItem.id == newItem.id

    /**
     * Group rows compare only id and expanded state, so a change in their children alone does not
     * mark them changed.
     */
    override fun areContentsTheSame(
        oldItem: CollapsibleListItem,
        newItem: CollapsibleListItem
    ) = oldItem.id == newItem.id &&
            oldItem.expanded == newItem.expanded &&
            when (oldItem) {
                is DownloadListEventItem -> newItem is DownloadListEventItem && oldItem.data == newItem.data
                is DownloadListGroupItem -> newItem is DownloadListGroupItem
                else -> false
            }
}
