/*
 * Base model for event rows, which count themselves in itemCount.
 */
package nz.co.solrovik.skygoepgshared.ui.collapsiblelist.models

import nz.co.solrovik.skygoepgshared.ui.collapsiblelist.ViewType

/**
 * Base view model for a list of events/programs
 */
@Suppress("unused")
abstract class CollapsibleListEventItem @JvmOverloads constructor(
    eventID: String,
    child: Boolean = false,
    children: List<CollapsibleListItem> = emptyList(),
    expanded: Boolean = false
) :
    CollapsibleListItem(ViewType.EVENT, eventID, child, children, expanded) {

    /**
     * Adds one for this row, so an event with two childless event children counts 1 + 1 + 1 = 3.
     */
    override val itemCount: Int = super.itemCount + 1
}
