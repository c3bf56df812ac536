package nz.co.solrovik.skygoepgshared.search

import androidx.recyclerview.widget.DiffUtil
import nz.co.solrovik.skygoepgshared.ui.collapsiblelist.models.CollapsibleListItem

/**
 * Rows of the search results are the same row when their ids match; a row is redrawn when it was
 * expanded or collapsed, or when its number of children changed.
 */
class ListItemDiffCallback : DiffUtil.ItemCallback<CollapsibleListItem>() {
    override fun areItemsTheSame(oldItem: CollapsibleListItem, newItem: CollapsibleListItem) =
            oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: CollapsibleListItem, newItem: CollapsibleListItem) =
            oldItem.id == newItem.id &&
                    oldItem.expanded == newItem.expanded &&
                    oldItem.itemCount == newItem.itemCount
}
