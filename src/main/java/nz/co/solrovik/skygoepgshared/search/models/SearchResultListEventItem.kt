package nz.co.solrovik.skygoepgshared.search.models

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import nz.co.solrovik.skygoepgshared.R
import nz.co.solrovik.skygoepgshared.ui.collapsiblelist.models.CollapsibleListEventItem
import nz.co.solrovik.skygoepgshared.ui.collapsiblelist.models.CollapsibleListItem

/**
 * Defaults describe a root event that has no children and starts collapsed.
 */
abstract class SearchResultListEventItem @JvmOverloads constructor(
        eventID: String,
        child: Boolean = false,
        children: List<CollapsibleListItem> = emptyList(),
        expanded: Boolean = false
) : CollapsibleListEventItem(eventID, child, children, expanded) {

    override fun bindView(view: View, expandCallback: (Boolean) -> Unit) {
        // Set expand button visibility based on state
        view.findViewById<LinearLayout>(R.id.collapse_button_expanded).visibility = visibility(hasChildren && expanded)
        view.findViewById<LinearLayout>(R.id.collapse_button_collapsed).visibility = visibility(hasChildren && !expanded)

        // Set background colour of item, depending on whether it is a child of another item.

        view.findViewById<LinearLayout>(R.id.container).setBackgroundColor(ContextCompat.getColor(view.context, if (child) childBackgroundColorID else rootBackgroundColorID))

        // Set expand button text with the number of further items
        val childCount = itemCount - 1
        view.findViewById<TextView>(R.id.collapse_button_collapsed_text).text = view.resources.getQuantityString(R.plurals.search_event_item_expand_button, childCount, childCount)

        // When clicked, toggle expansion of the item.
        view.findViewById<LinearLayout>(R.id.collapse_button_expanded).setOnClickListener { expandCallback(false) }
        view.findViewById<LinearLayout>(R.id.collapse_button_collapsed).setOnClickListener { expandCallback(true) }
    }

    abstract val childBackgroundColorID: Int
    abstract val rootBackgroundColorID: Int
}
