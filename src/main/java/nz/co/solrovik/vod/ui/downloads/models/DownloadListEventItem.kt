/*
 * Binds one downloaded title or episode row in a collapsible downloads list. The item wraps a
 * DownloadableEvent, and bindView fills the texts, poster, delete check marks, expiry label and
 * download state. Taps go to DownloadItemCallback for details or delete marking, or to the list's
 * expand callback for the synopsis. markedForDelete has three states: null hides both check marks
 * and shows the download state view, while true or false shows only the matching check mark. The
 * red expiry span lives in a companion field shared by every instance and is created on first
 * bind.
 */
package nz.co.solrovik.vod.ui.downloads.models

import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import nz.co.solrovik.androidutils.utils.visibleWithText
import nz.co.solrovik.skyconrad.R
import nz.co.solrovik.skyconrad.views.TintedImageView
import nz.co.solrovik.skygoepgshared.ui.collapsiblelist.models.CollapsibleListEventItem
import nz.co.solrovik.skygoepgshared.ui.collapsiblelist.models.CollapsibleListItem
import nz.co.solrovik.vod.download2go.DownloadDTO
import nz.co.solrovik.vod.download2go.calculateDataUnits
import nz.co.solrovik.vod.ui.downloads.DownloadItemCallback
import nz.co.solrovik.vod.ui.downloads.DownloadStateView
import org.joda.time.Hours
import org.joda.time.LocalDateTime
import org.joda.time.Minutes

class DownloadListEventItem(
    val data: DownloadableEvent, child: Boolean,
    private val downloadItemCallback: DownloadItemCallback, private val contentCallback: DownloadStateView.ContentCallback,
    expanded: Boolean = false
) : CollapsibleListEventItem(data.id, child, expanded = expanded) {

    /**
     * An event row has no children, so the passed list is ignored; a null expanded keeps the
     * current state.
     */
    override fun copyItem(children: List<CollapsibleListItem>, expanded: Boolean?) =
        DownloadListEventItem(data, child, downloadItemCallback, contentCallback, expanded ?: super.expanded)

    override fun bindView(view: View, expandCallback: (Boolean) -> Unit) {
        val context = view.context
        val resources = context.resources
        val now = LocalDateTime.now()

        // The span is created once and reused by every row, and formatExpiry dereferences it with
        // !!, so formatExpiry must only run after this assignment.
        expiryColorSpan = expiryColorSpan
                ?: ForegroundColorSpan(ResourcesCompat.getColor(
                        resources, R.color.crimsonrivers, null))

        view.background = ColorDrawable(
                ContextCompat.getColor(
                        view.context,
                        if (data.episode) R.color.download_episode_bg else R.color.download_content_bg
                ))

        // Both marks are bound on every pass; with markedForDelete null neither is visible.
        view.findViewById<TintedImageView>(R.id.delete_state_marked_check).let {
            bindCheckMark(it, true)
        }
        view.findViewById<TintedImageView>(R.id.delete_state_unmarked_check).let {
            bindCheckMark(it, false)
        }

        // Each branch sets visibility on the title, genre, episode title and poster, so nothing
        // from a previous binding of this view survives. Episodes show only the episode title and
        // no poster.
        if (data.episode) {
            view.findViewById<TextView>(R.id.title_text).isVisible = false
            view.findViewById<TextView>(R.id.genre_text).isVisible = false

            view.findViewById<TextView>(R.id.episode_title_text).let {
                it.visibleWithText(data.episodeTitle)
            }
            view.findViewById<ImageView>(R.id.poster_image).isVisible = false
        } else {
            view.findViewById<TextView>(R.id.title_text).let {
                it.visibleWithText(data.title)
            }
            view.findViewById<TextView>(R.id.genre_text).let {
                it.visibleWithText(data.genre)
            }
            view.findViewById<TextView>(R.id.episode_title_text).isVisible = false

            view.findViewById<ImageView>(R.id.poster_image).let {
                it.isVisible = true
                loadOfflineImage(it.context, data.imageURL, data.id, it)

                // The poster tap opens details, while a tap on the rest of the row toggles the
                // synopsis.
                it.setOnClickListener {
                    downloadItemCallback.openContentDetails(data.id)
                }
            }
        }

        view.findViewById<TextView>(R.id.subtitle_text).let {
            it.visibleWithText(data.subtitle)
        }

        val (sizeValue, sizeUnit) = calculateDataUnits(view.resources, data.size)
        // Missing duration or rating become empty strings, so the info format string still gets
        // all four arguments.
        val duration = if (data.duration != null) resources.getString(
                R.string.downloads_item_optional_info,
                data.duration) else ""
        val rating = if (data.rating != null) resources.getString(
                R.string.downloads_item_optional_info,
                data.rating) else ""
        view.findViewById<TextView>(R.id.info_text).text =
                resources.getString(R.string.downloads_item_info, sizeValue, sizeUnit, duration, rating)

        // EXPIRED and UNAVAILABLE both get the red expired label; any other state shows a date or
        // countdown.
        view.findViewById<TextView>(R.id.expiry_text).text =
                formatExpiry(resources, now,
                        data.state in setOf(DownloadDTO.DownloadState.EXPIRED, DownloadDTO.DownloadState.UNAVAILABLE))

        view.findViewById<TextView>(R.id.synopsis_tv).text = data.synopsis
        view.findViewById<TextView>(R.id.synopsis_tv).isVisible = expanded
        // Rows without a synopsis ignore taps, and the callback receives the toggled state.
        view.setOnClickListener {
            if (data.synopsis != null) {
                expandCallback.invoke(!expanded)
            }
        }

        // The state view is hidden while delete marking is active but is still bound, so it is
        // current once marking ends.
        view.findViewById<DownloadStateView>(R.id.download_state).isVisible = data.markedForDelete == null
        view.findViewById<DownloadStateView>(R.id.download_state).bindState(data, contentCallback)
    }

    private fun bindCheckMark(view: TintedImageView, checked: Boolean) {
        // A tap asks for the opposite of what the visible mark shows: the checked mark requests
        // unmarking and the unchecked one requests marking.
        view.allowPressAndSelect = false
        view.isVisible = data.markedForDelete == checked
        view.setOnClickListener {
            downloadItemCallback.deleteStateChange(data, !checked)
        }
    }

    private fun formatExpiry(
        resources: Resources,
        now: LocalDateTime,
        expired: Boolean
    ) =
        if (expired) {
            SpannableString(resources.getString(R.string.downloads_item_expired)).apply {
                applySpan(this, expiryColorSpan!!)
            }
        } else {
            // Whole hours, truncated. With 49 hours left the date is shown. At exactly 48 hours
            // the text reads as a red hours countdown. With 30 minutes left diff is 0, so a red
            // minutes count is used instead.
            val diff = Hours.hoursBetween(now, data.expires).hours

            TextUtils.concat(
                    resources.getString(R.string.downloads_item_expires),
                    if (diff > 48) {
                        data.expires.toString("dd/MM/yyyy")
                    } else {
                        SpannableString(if (diff > 0) {
                            resources.getQuantityString(R.plurals.downloads_item_remaining_hours, diff, diff)
                        } else {
                            (Minutes.minutesBetween(now, data.expires).minutes)
                                    .let { resources.getQuantityString(R.plurals.downloads_item_remaining_minutes, it, it) }
                        }).apply {
                            applySpan(this, expiryColorSpan!!)
                        }
                    }
            )
        }

    /**
     * The span covers the whole text, and EXCLUSIVE_EXCLUSIVE keeps text concatenated afterwards
     * from taking the colour.
     */
    private fun applySpan(spannable: Spannable, span: ForegroundColorSpan) {
        spannable.setSpan(span,
                0, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    companion object {
        /**
         * Shared by all rows, so the colour is resolved from whichever resources are bound first.
         */
        private var expiryColorSpan: ForegroundColorSpan? = null
    }
}
