/*
 * Node of the collapsible tree whose properties are all read-only, so an expand change produces a
 * new node through copyItem.
 */
package nz.co.solrovik.skygoepgshared.ui.collapsiblelist.models

import android.view.View
import nz.co.solrovik.skygoepgshared.ui.collapsiblelist.ViewType

abstract class CollapsibleListItem(
    val viewType: ViewType,
    val id: String,
    val child: Boolean,
    val children: List<CollapsibleListItem>,
    val expanded: Boolean
) {
    /**
     * The base node adds nothing for itself; only subclasses that override this property do.
     */
    open val itemCount: Int = children.sumOf { it.itemCount }

    val hasChildren: Boolean = children.isNotEmpty()

    fun visibility(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE

    abstract fun copyItem(children: List<CollapsibleListItem>, expanded: Boolean? = null): CollapsibleListItem

    /**
     * expandCallback receives the new expanded state for this node.
     */
    abstract fun bindView(view: View, expandCallback: (Boolean) -> Unit)
}
