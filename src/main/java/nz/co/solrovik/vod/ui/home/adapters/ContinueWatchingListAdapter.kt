/*
 * Shows bookmarked items as continue-watching tiles in a RecyclerView, reusing
 * ContentListAdapter's poster holder. onCreateViewHolder inflates the tile and passes in the click
 * listener and railType. onBindViewHolder hands the bookmark at that position to the holder. The
 * holder fills in the rating and a subtitle chosen by section, sets a progress bar from the
 * bookmark's watched time, and sends poster and tile taps to the listener.
 */
package nz.co.solrovik.vod.ui.home.adapters

import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import nz.co.solrovik.skyconrad.R
import nz.co.solrovik.skyconrad.views.TintedImageView
import nz.co.solrovik.vod.ui.home.BookmarkItem

/**
 * The listener may be null; then the safe calls in the click handlers do nothing.
 */
class ContinueWatchingListAdapter(private val bookmarkClickListener: BookmarkClickListener?) : ContentListAdapter(null, 8) {

    /**
     * The item count and the bound items both come from this list, so each position must be a
     * valid index into it.
     */
    @JvmField
    var bookmarkItems: List<BookmarkItem> = emptyList()

    override fun getItemCount() = bookmarkItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.continue_watching_item, parent, false)
        return ContinueWatchingViewHolder(itemView, bookmarkClickListener, railType)
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates ContinueWatchingViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ContinueWatchingViewHolder).bindViewHolder(bookmarkItems[position])
    }

    /**
     * Every position reports the same view type, so only one kind of holder is ever requested.
     */
    override fun getItemViewType(position: Int) = 1

    interface BookmarkClickListener {
        fun onTileClicked(bookmarkItem: BookmarkItem)
        fun onImageClicked(bookmarkItem: BookmarkItem)
    }

    /**
     * Passes null as the parent holder's listener, since taps are handled here. timeView and
     * posterView come from the parent holder.
     */
    class ContinueWatchingViewHolder(view: View, bookmarkClickListener: BookmarkClickListener?, tag: Int) : ContentListAdapter.MostPopularViewHolder(view, null, tag) {
        private val bookmarkClickListener: BookmarkClickListener?
        private val ratingText: TextView
        private val progressBar: ProgressBar

        init {
            this.bookmarkClickListener = bookmarkClickListener
            progressBar = view.findViewById(R.id.watching_pb)
            ratingText = view.findViewById(R.id.rating_text)

            // progress layer in the current tint colour, clipped horizontally over a grey background
            val bgShape = GradientDrawable()
            // The tint is read once, when the holder is built, so a holder created earlier keeps
            // its old fill colour.
            bgShape.setColor(TintedImageView.getCurrentTintColor())
            val progressClip = ClipDrawable(bgShape, Gravity.START, ClipDrawable.HORIZONTAL)

            val outer = GradientDrawable()
            outer.setColor(ContextCompat.getColor(view.getContext(), R.color.progress_background_grey))

            // Order sets drawing order: the grey background comes first and the clipped fill is
            // drawn on top of it.
            val layers = arrayOf<Drawable>(outer, progressClip)
            val ld = LayerDrawable(layers)

            (view.findViewById(R.id.watching_pb) as ProgressBar).progressDrawable = ld
        }

        fun bindViewHolder(bookmarkItem: BookmarkItem) {
            super.bindViewHolder(bookmarkItem.content)
            ratingText.text = bookmarkItem.content.rating
            // The comparison ignores case. A null section is not equal to "sport", so it takes the
            // non-sport branch.
            if (!"sport".equals(bookmarkItem.content.section, ignoreCase = true)) {
                if (bookmarkItem.subContent != null) {
                    // A one-character season is padded with a zero, so "3" becomes "03" while "12"
                    // stays as it is. The episode number is not padded.
                    timeView.text = timeView.context.getString(R.string.continue_watching_tvshow_subtitle, if (bookmarkItem.subContent!!.seasonNumber.length == 1) "0" + bookmarkItem.subContent!!.seasonNumber else bookmarkItem.subContent!!.seasonNumber, bookmarkItem.subContent!!.episodeNumber)
                } else {
                    timeView.text = bookmarkItem.content.duration
                }
            } else {
                // Sport uses the content's own seasonNumber, even when subContent is present.
                timeView.text = timeView.context.getString(R.string.continue_watching_sport_subtitle, bookmarkItem.content.seasonNumber)
            }

            // convert time of episode to a percentage and update the progress bar based on this %
            val percentage = if (bookmarkItem.bookmark.duration > 0L) bookmarkItem.bookmark.time * 100 / bookmarkItem.bookmark.duration else 0L
            // Integer arithmetic, so time 1800 and duration 3600 give 1800*100/3600 = 50. A
            // duration of zero or less gives 0 and avoids dividing by zero.
            progressBar.progress = percentage.toInt()
            // The listeners are set again on every bind, so a recycled holder reports the item it
            // is showing now.
            posterView.setOnClickListener { bookmarkClickListener?.onImageClicked(bookmarkItem) }
            itemView.setOnClickListener { bookmarkClickListener?.onTileClicked(bookmarkItem) }
        }
    }
}
