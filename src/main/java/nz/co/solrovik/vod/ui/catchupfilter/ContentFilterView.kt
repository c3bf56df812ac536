/*
 * Custom LinearLayout that inflates content_filter_view and turns its parts into a filter button,
 * a chip showing the chosen filter titles, and a four-way sort selector (latest, last chance, A-Z,
 * Z-A). Sort clicks set selectedSortIndex and go through applySortState, which fires
 * onFilterChange and then updates the selected states and the A-Z label. The filter button only
 * fires onFilterClick; chosen filters come back in through updateSelectedFilter, which redraws the
 * chip. The chip's close button hides it, nulls the stored list and fires onFilterChange, so a
 * host reads getSortIndex and selectedFilterDataList inside that callback to rebuild its content.
 */
package nz.co.solrovik.vod.ui.catchupfilter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import nz.co.solrovik.skyconrad.R

class ContentFilterView : LinearLayout {
    /**
     * Holds the list passed to updateSelectedFilter or the property setter by reference, so later
     * edits by the caller show up here; null after the chip is closed.
     */
    private var selectedFilterData: ArrayList<FilterData>? = null
    /**
     * 0 latest, 1 last chance, 2 A-Z, 3 Z-A; starts at 0 to match the constructors marking
     * latestText selected.
     */
    private var selectedSortIndex = 0
    /**
     * Fired only by the filter button.
     */
    private var filterClickCallback: (() -> Unit)? = null
    /**
     * Fired by the chip's close button and by every sort click, even on an option that is already
     * selected.
     */
    private var filterChangeCallback: (() -> Unit)? = null

    /*view references*/
    private val filterButton: View //filter button
    /**
     * Hidden in each constructor and shown only when updateSelectedFilter finds at least one title
     * to display.
     */
    private var selFilterView: View //selected filter view
    private val selFilterText //selected filter text view
        : TextView
    private val closeFilterButton //x button to close the selected filter
        : View
    private val latestText: TextView
    private val lastChanceText: TextView
    private val sortAzText: TextView
    /**
     * False only together with index 3; the latest and last chance clicks reset it to true so the
     * next A-Z click starts ascending.
     */
    private var sortToggled = true //sort ascending or descending

    /**
     * The setter only stores the list; unlike updateSelectedFilter it does not redraw the chip.
     */
    var selectedFilterDataList: ArrayList<FilterData>?
        get() = selectedFilterData
        set(value) {
            selectedFilterData = value
        }

    var onFilterClick: (() -> Unit)?
        get() = filterClickCallback
        set(value) {
            filterClickCallback = value
        }

    var onFilterChange: (() -> Unit)?
        get() = filterChangeCallback
        set(value) {
            filterChangeCallback = value
        }

    /**
     * The three constructors repeat the same setup, so a change to one must be copied to the other
     * two. Inflating with a null root drops the layout_* attributes of the layout's root element,
     * and addView gives it default LinearLayout params instead.
     */
    constructor(context: Context) : super(context) {
        val view: View = LayoutInflater.from(context).inflate(R.layout.content_filter_view, null)
        this.addView(view)
        filterButton = view.findViewById(R.id.filterButtonView)
        selFilterView = view.findViewById(R.id.selFiterView)
        selFilterText = view.findViewById(R.id.textViewSelFilter)
        closeFilterButton = view.findViewById(R.id.imageViewCloseFilter)
        // Order matters: the list is cleared before the callback runs, so a host reading
        // selectedFilterDataList there sees null.
        closeFilterButton.setOnClickListener(View.OnClickListener {
            selFilterView.setVisibility(View.GONE)
            clearSelectedFilters()
            filterChangeCallback?.invoke()
        })
        selFilterView.setVisibility(View.GONE)
        val lastChanceFilterView =
            view.findViewById<LinearLayout>(R.id.lastChanceFilterView)
        val latestFilterView = view.findViewById<LinearLayout>(R.id.latestFilterView)
        val azSortFilterView = view.findViewById<LinearLayout>(R.id.azSortFilterView)
        filterButton.setOnClickListener(View.OnClickListener {
            filterClickCallback?.invoke()
        })
        // These casts fail during construction if the id is missing from the layout or is not a
        // TextView.
        lastChanceText = view.findViewById<View>(R.id.textViewLastChance) as TextView
        latestText = view.findViewById<View>(R.id.textViewLatest) as TextView
        sortAzText = view.findViewById<View>(R.id.textViewSortAZ) as TextView
        // The first matching state wins: a selected view gets black text, any other gets the
        // darkgrey7 colour.
        val colorStateList = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_selected),
                intArrayOf(-android.R.attr.state_selected)
            ), intArrayOf(Color.BLACK, ResourcesCompat.getColor(resources, R.color.darkgrey7, null))
        )
        latestText.setTextColor(colorStateList)
        lastChanceText.setTextColor(colorStateList)
        sortAzText.setTextColor(colorStateList)
        // Matches the initial selectedSortIndex of 0; applySortState is not called here, so no
        // callback fires during construction.
        latestText.setSelected(true)
        lastChanceFilterView.setOnClickListener(View.OnClickListener {
            selectedSortIndex = 1
            sortToggled = true
            applySortState()
        })
        latestFilterView.setOnClickListener(View.OnClickListener {
            selectedSortIndex = 0
            sortToggled = true
            applySortState()
        })
        azSortFilterView.setOnClickListener(View.OnClickListener {
            // Trace from latest: first click gives index 2 with sortToggled true; a second click
            // sees sortAzText selected and sortToggled true, giving index 3 and false; a third
            // click returns to 2.
            if (sortAzText.isSelected()) { //A-Z or Z-A toggle
                if (!sortToggled) {
                    sortToggled = true
                    selectedSortIndex = 2
                } else {
                    sortToggled = false
                    selectedSortIndex = 3
                }
            } else {
                sortToggled = true
                selectedSortIndex = 2 //A-Z as default
            }
            applySortState()
        })
    }

    /**
     * Same setup as the one-argument constructor; attrs is only handed to LinearLayout and not
     * read here.
     */
    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs) {
        val view: View = LayoutInflater.from(context).inflate(R.layout.content_filter_view, null)
        this.addView(view)
        filterButton = view.findViewById(R.id.filterButtonView)
        selFilterView = view.findViewById(R.id.selFiterView)
        selFilterText = view.findViewById(R.id.textViewSelFilter)
        closeFilterButton = view.findViewById(R.id.imageViewCloseFilter)
        closeFilterButton.setOnClickListener(View.OnClickListener {
            selFilterView.setVisibility(View.GONE)
            clearSelectedFilters()
            filterChangeCallback?.invoke()
        })
        selFilterView.setVisibility(View.GONE)
        val lastChanceFilterView =
            view.findViewById<LinearLayout>(R.id.lastChanceFilterView)
        val latestFilterView = view.findViewById<LinearLayout>(R.id.latestFilterView)
        val azSortFilterView = view.findViewById<LinearLayout>(R.id.azSortFilterView)
        filterButton.setOnClickListener(View.OnClickListener {
            filterClickCallback?.invoke()
        })
        lastChanceText = view.findViewById<View>(R.id.textViewLastChance) as TextView
        latestText = view.findViewById<View>(R.id.textViewLatest) as TextView
        sortAzText = view.findViewById<View>(R.id.textViewSortAZ) as TextView
        val colorStateList = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_selected),
                intArrayOf(-android.R.attr.state_selected)
            ), intArrayOf(Color.BLACK, ResourcesCompat.getColor(resources, R.color.darkgrey7, null))
        )
        latestText.setTextColor(colorStateList)
        lastChanceText.setTextColor(colorStateList)
        sortAzText.setTextColor(colorStateList)
        latestText.setSelected(true)
        lastChanceFilterView.setOnClickListener(View.OnClickListener {
            selectedSortIndex = 1
            sortToggled = true
            applySortState()
        })
        latestFilterView.setOnClickListener(View.OnClickListener {
            selectedSortIndex = 0
            sortToggled = true
            applySortState()
        })
        azSortFilterView.setOnClickListener(View.OnClickListener {
            if (sortAzText.isSelected()) { //A-Z or Z-A toggle
                if (!sortToggled) {
                    sortToggled = true
                    selectedSortIndex = 2
                } else {
                    sortToggled = false
                    selectedSortIndex = 3
                }
            } else {
                sortToggled = true
                selectedSortIndex = 2 //A-Z as default
            }
            applySortState()
        })
    }

    /**
     * Same setup again; attrs and defStyleAttr only reach LinearLayout.
     */
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {

        val view: View = LayoutInflater.from(context).inflate(R.layout.content_filter_view, null)
        this.addView(view)
        filterButton = view.findViewById(R.id.filterButtonView)
        selFilterView = view.findViewById(R.id.selFiterView)
        selFilterText = view.findViewById(R.id.textViewSelFilter)
        closeFilterButton = view.findViewById(R.id.imageViewCloseFilter)
        closeFilterButton.setOnClickListener(View.OnClickListener {
            selFilterView.setVisibility(View.GONE)
            clearSelectedFilters()
            filterChangeCallback?.invoke()
        })
        selFilterView.setVisibility(View.GONE)
        val lastChanceFilterView =
            view.findViewById<LinearLayout>(R.id.lastChanceFilterView)
        val latestFilterView = view.findViewById<LinearLayout>(R.id.latestFilterView)
        val azSortFilterView = view.findViewById<LinearLayout>(R.id.azSortFilterView)
        filterButton.setOnClickListener(View.OnClickListener {
            filterClickCallback?.invoke()
        })
        lastChanceText = view.findViewById<View>(R.id.textViewLastChance) as TextView
        latestText = view.findViewById<View>(R.id.textViewLatest) as TextView
        sortAzText = view.findViewById<View>(R.id.textViewSortAZ) as TextView
        val colorStateList = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_selected),
                intArrayOf(-android.R.attr.state_selected)
            ), intArrayOf(Color.BLACK, ResourcesCompat.getColor(resources, R.color.darkgrey7, null))
        )
        latestText.setTextColor(colorStateList)
        lastChanceText.setTextColor(colorStateList)
        sortAzText.setTextColor(colorStateList)
        latestText.setSelected(true)
        lastChanceFilterView.setOnClickListener(View.OnClickListener {
            selectedSortIndex = 1
            sortToggled = true
            applySortState()
        })
        latestFilterView.setOnClickListener(View.OnClickListener {
            selectedSortIndex = 0
            sortToggled = true
            applySortState()
        })
        azSortFilterView.setOnClickListener(View.OnClickListener {
            if (sortAzText.isSelected()) { //A-Z or Z-A toggle
                if (!sortToggled) {
                    sortToggled = true
                    selectedSortIndex = 2
                } else {
                    sortToggled = false
                    selectedSortIndex = 3
                }
            } else {
                sortToggled = true
                selectedSortIndex = 2 //A-Z as default
            }
            applySortState()
        })
    }

    /**
     * Keeps entries with a non-empty title and a step2Index other than 0, then joins their titles
     * with " / ". Example: Drama (step2Index 2), All (step2Index 0) and an untitled entry
     * (step2Index 1) give "Drama"; adding Comedy (step2Index 3) gives "Drama / Comedy". An empty
     * result hides the chip, but the list is still stored, so an empty list stays empty rather
     * than null. No callback fires here.
     */
    fun updateSelectedFilter(selectedFilterDataList: ArrayList<FilterData>) {
        selectedFilterData = selectedFilterDataList
        val filterTitleList: List<String?> = selectedFilterDataList
            .filter { !TextUtils.isEmpty(it.filterTitle) && it.step2Index != 0 }
            .map { it.filterTitle }
        val joinedFilterTitle: String = filterTitleList.joinToString(separator = " / ")
        if (!TextUtils.isEmpty(joinedFilterTitle)) {
            selFilterView.setVisibility(View.VISIBLE)
            selFilterText.setText(joinedFilterTitle)
        } else {
            selFilterView.setVisibility(View.GONE)
        }
    }

    /**
     * Nulls the list rather than emptying it, so readers of selectedFilterDataList must handle
     * null.
     */
    private fun clearSelectedFilters() {
        selectedFilterData = null
    }

    /**
     * The callback runs after selectedSortIndex is set but before the views change, so
     * getSortIndex inside it already returns the new index while the text views still show the
     * previous selection. An index outside 0 to 3 leaves the views untouched.
     */
    private fun applySortState() {
        filterChangeCallback?.invoke() // forcing callback when sortig list
        when (selectedSortIndex) {
            0 -> {
                latestText.setSelected(true)
                lastChanceText.setSelected(false)
                sortAzText.setSelected(false)
                // Resetting the label keeps it in step with the next A-Z click, which starts at
                // index 2 because sortAzText is no longer selected.
                sortAzText.setText("A-Z")
            }
            1 -> {
                lastChanceText.setSelected(true)
                latestText.setSelected(false)
                sortAzText.setSelected(false)
                sortAzText.setText("A-Z")
            }
            2 -> {
                sortAzText.setText("A-Z")
                sortAzText.setSelected(true)
                lastChanceText.setSelected(false)
                latestText.setSelected(false)
            }
            3 -> {
                sortAzText.setText("Z-A")
                sortAzText.setSelected(true)
                lastChanceText.setSelected(false)
                latestText.setSelected(false)
            }
        }
    }

    /**
     * Returns selectedSortIndex for 0 to 3 and -1 for anything else; since the field is only ever
     * assigned 0 to 3, the result equals the field.
     */
    fun getSortIndex(): Int {
        var selectedIndex: Int = -1
        when (selectedSortIndex) {
            0 -> {
                selectedIndex = 0
            }
            1 -> {
                selectedIndex = 1
            }
            2 -> {
                selectedIndex = 2
            }
            3 -> {
                selectedIndex = 3
            }
        }
        return selectedIndex
    }

    /**
     * Hides only the filter button; the chip and the sort options keep their visibility.
     */
    fun hideFilter() {
        filterButton.setVisibility(View.GONE)
    }

    fun showFilter() {
        filterButton.setVisibility(View.VISIBLE)
    }

    companion object
}
