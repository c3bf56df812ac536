package nz.co.solrovik.skygoepgshared.ui.collapsiblelist.models

import nz.co.solrovik.skygoepgshared.ui.collapsiblelist.ViewType

/**
 * This view model is intended for a header.
 */
abstract class CollapsibleListHeaderItem(
    id: String,
    val title: String,
    children: List<CollapsibleListItem>,
    expanded: Boolean
) :
    CollapsibleListItem(ViewType.HEADER, id, false, children, expanded)
