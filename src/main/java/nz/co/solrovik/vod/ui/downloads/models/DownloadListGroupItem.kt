/*
 * Binds the header row for a downloaded series in the collapsible downloads list. It shows title,
 * subtitle, genre, total size, episode count, rating and poster, and toggles expansion on tap.
 * Headers start expanded by default, and copyItem rebuilds one with new children or a new expanded
 * state.
 */
package nz.co.solrovik.vod.ui.downloads.models

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import nz.co.solrovik.skyconrad.R
import nz.co.solrovik.skyconrad.views.TintedImageView
import nz.co.solrovik.skygoepgshared.ui.collapsiblelist.models.CollapsibleListHeaderItem
import nz.co.solrovik.skygoepgshared.ui.collapsiblelist.models.CollapsibleListItem
import nz.co.solrovik.vod.download2go.calculateDataUnits
import nz.co.solrovik.vod.ui.downloads.DownloadItemCallback

class DownloadListGroupItem(
    val data: DownloadableSeries,
    children: List<CollapsibleListItem>,
    private val downloadItemCallback: DownloadItemCallback,
    expanded: Boolean = true
) : CollapsibleListHeaderItem(data.id, data.title, children, expanded) {

    /**
     * Unlike the event row, the header keeps the children it is given. A null expanded keeps the
     * current state.
     */
    override fun copyItem(children: List<CollapsibleListItem>, expanded: Boolean?) =
        DownloadListGroupItem(data, children, downloadItemCallback, expanded ?: super.expanded)

    override fun bindView(view: View, expandCallback: (Boolean) -> Unit) {
        val resources = view.resources

        view.findViewById<TextView>(R.id.title_text).text = data.title
        view.findViewById<TextView>(R.id.subtitle_text).text = data.subtitle

        val (sizeValue, sizeUnit) = calculateDataUnits(resources, data.size)
        val rating = if (data.rating != null) resources.getString(
                R.string.downloads_item_optional_info,
                data.rating
        ) else ""
        view.findViewById<TextView>(R.id.info_text).text =
                resources.getString(R.string.downloads_series_info, children.size, sizeValue, sizeUnit, rating)

        view.findViewById<TextView>(R.id.genre_text).text = data.genre

        view.findViewById<ImageView>(R.id.poster_image).let {
            loadOfflineImage(it.context, data.imageURL, data.id, it)

            it.setOnClickListener {
                downloadItemCallback.openContentDetails(data.id)
            }
        }

        // Neither collapse arrow shows for a header without children; otherwise only the arrow
        // matching expanded is visible.
        view.findViewById<TintedImageView>(R.id.collapse_button_expanded).allowPressAndSelect = false
        view.findViewById<TintedImageView>(R.id.collapse_button_collapsed).allowPressAndSelect = false
        view.findViewById<TintedImageView>(R.id.collapse_button_expanded).visibility = visibility(hasChildren && expanded)
        view.findViewById<TintedImageView>(R.id.collapse_button_collapsed).visibility = visibility(hasChildren && !expanded)
        // The header toggles on every tap, even when it has no children, unlike event rows, which
        // need a synopsis.
        view.setOnClickListener {
            expandCallback.invoke(!expanded)
        }
    }
}
