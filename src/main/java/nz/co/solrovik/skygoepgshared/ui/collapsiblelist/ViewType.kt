/*
 * Row kinds, whose ordinals serve as RecyclerView view type values.
 */
package nz.co.solrovik.skygoepgshared.ui.collapsiblelist

enum class ViewType { HEADER, EVENT }
