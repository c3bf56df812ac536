/*
 * Displays a tree of collapsible items in a RecyclerView by flattening it into a list. setData
 * turns raw objects into top-level items through the subclass's createListItem.
 * refreshRenderedList flattens the tree and hands the result to ListAdapter for diffing. When a
 * bound item reports an expand change, the tree is rebuilt with the new flag and submitted again.
 */
package nz.co.solrovik.skygoepgshared.ui.collapsiblelist

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import nz.co.solrovik.androidutils.utils.inflateChild
import nz.co.solrovik.skygoepgshared.ui.collapsiblelist.models.CollapsibleListEventItem
import nz.co.solrovik.skygoepgshared.ui.collapsiblelist.models.CollapsibleListItem

/**
 * Nested expanding / collapsing list item adapter, recursively shows children for each item
 */
@Suppress("unused")
abstract class CollapsibleListAdapter(
    diffCallback: DiffUtil.ItemCallback<CollapsibleListItem>
) :
    ListAdapter<CollapsibleListItem, EventItemViewHolder>(diffCallback) {

    /**
     * Top-level items of the tree; renderedItems is derived from it and must be refreshed after
     * every change.
     */
    var items = listOf<CollapsibleListItem>()
    var renderedItems = listOf<CollapsibleListItem>()

    fun setData(data: Array<out Any>) {
        items = data.map { createListItem(it) }
        refreshRenderedList()
    }

    protected abstract fun createListItem(data: Any, markAsChild: Boolean = false): CollapsibleListItem

    abstract val headerLayoutID: Int

    abstract val itemLayoutID: Int

    /**
     * A null list gives an empty list, and the child flag is passed to every created item.
     */
    protected fun addEventChildren(list: List<Any>?, child: Boolean = false): List<CollapsibleListItem> {
        return list?.map { createListItem(it, child) }?.toList() ?: emptyList()
    }

    /**
     * Pre-order walk that includes a node's descendants only while it is expanded: an expanded
     * header with a collapsed child A (which has child A1) and a child B yields [header, A, B].
     */
    private fun flattenItem(item: CollapsibleListItem): List<CollapsibleListItem> {
        return if (item.expanded) {
            listOf(item) + item.children.flatMap { flattenItem(it) }
        } else {
            listOf(item)
        }
    }

    fun refreshRenderedList() {
        renderedItems = items.flatMap { flattenItem(it) }
        submitList(renderedItems)
    }

    fun refreshEventInList(event: CollapsibleListEventItem) {
        notifyItemChanged(renderedItems.indexOf(event))
    }

    /**
     * Copies every item; the matching item keeps its children and takes the new flag, without
     * searching beneath it.
     */
    internal fun setExpandedByID(
        list: List<CollapsibleListItem>,
        id: String,
        expanded: Boolean
    ): List<CollapsibleListItem> {
        return list.map {
            if (it.id == id) {
                it.copyItem(it.children, expanded)
            } else {
                it.copyItem(setExpandedByID(it.children, id, expanded))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventItemViewHolder {
        // Reverses getItemViewType, so it relies on the view type being the enum ordinal.
        val layoutId = when (ViewType.values()[viewType]) {
            ViewType.HEADER -> headerLayoutID
            ViewType.EVENT -> itemLayoutID
        }
        return EventItemViewHolder(inflateLayout(parent, layoutId))
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position).viewType.ordinal
    }

    override fun onBindViewHolder(holder: EventItemViewHolder, position: Int) {
        getItem(position).let { item -> item.bindView(holder.view) { items = setExpandedByID(items, item.id, it); refreshRenderedList() } }
    }

    fun inflateLayout(parent: ViewGroup, layoutID: Int): View = parent.inflateChild(layoutID)
}
