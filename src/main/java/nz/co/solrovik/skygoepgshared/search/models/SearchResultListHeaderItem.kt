/*
 * Header row for a search result category. bindView fills the title and count, sets each toggle
 * button's visibility from hasChildren and expanded, and wires both buttons to expandCallback.
 * copyItem rebuilds the header with new children while keeping id and title.
 */
package nz.co.solrovik.skygoepgshared.search.models

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import nz.co.solrovik.skygoepgshared.R
import nz.co.solrovik.skygoepgshared.ui.collapsiblelist.models.CollapsibleListHeaderItem
import nz.co.solrovik.skygoepgshared.ui.collapsiblelist.models.CollapsibleListItem

class SearchResultListHeaderItem(
        id: String, title: String, children: List<CollapsibleListItem>, expanded: Boolean
) : CollapsibleListHeaderItem(id, title, children, expanded) {

    /**
     * A null expanded keeps the current state, so copyItem(newChildren, null) on an expanded
     * header yields an expanded header with the new children.
     */
    override fun copyItem(children: List<CollapsibleListItem>, expanded: Boolean?) =
        SearchResultListHeaderItem(id = id, title = title, children = children, expanded = expanded
                ?: this.expanded)

    override fun bindView(view: View, expandCallback: (Boolean) -> Unit) {
        // Set view display text
        view.findViewById<TextView>(R.id.title_text).text = title
        // The base class's itemCount is shown as plain digits.
        view.findViewById<TextView>(R.id.child_count_text).text = itemCount.toString()

        // Set expand button visibility based on state
        view.findViewById<FrameLayout>(R.id.collapse_button_expanded).visibility = visibility(hasChildren && expanded)
        view.findViewById<FrameLayout>(R.id.collapse_button_collapsed).visibility = visibility(hasChildren && !expanded)

        // When clicked, toggle expansion of the item.
        view.findViewById<FrameLayout>(R.id.collapse_button_expanded).setOnClickListener(CollapseClickListener(expandCallback))
        view.findViewById<FrameLayout>(R.id.collapse_button_collapsed).setOnClickListener(ExpandClickListener(expandCallback))
    }

    /**
     * The collapse button always reports false and the expand button true, so the callback
     * receives the target state rather than a toggle request.
     */
    private class CollapseClickListener(val expandCallback: (Boolean) -> Unit) : View.OnClickListener {
        override fun onClick(view: View) = expandCallback(false)
    }

    private class ExpandClickListener(val expandCallback: (Boolean) -> Unit) : View.OnClickListener {
        override fun onClick(view: View) = expandCallback(true)
    }

}
