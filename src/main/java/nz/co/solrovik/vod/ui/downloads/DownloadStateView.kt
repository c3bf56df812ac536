/*
 * Shows one download's state as a set of stacked indicators inside a frame, with at most one made
 * visible for a given state. Each constructor inflates the same child layout and then runs
 * applyAttributes, which adds it to the frame and can swap the play icon from XML. bindState is
 * called with a DownloadableEvent on each bind. It routes a tap on the visible indicator to a
 * ContentCallback through small listener classes.
 */
package nz.co.solrovik.vod.ui.downloads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.content.ContextCompat

import nz.co.solrovik.androidutils.utils.inflateChild
import nz.co.solrovik.skyconrad.R
import nz.co.solrovik.skyconrad.views.TintedImageView
import nz.co.solrovik.skyconrad.views.TintedProgressBarView
import nz.co.solrovik.vod.download2go.DownloadDTO.DownloadState
import nz.co.solrovik.vod.ui.downloads.models.DownloadableEvent

class DownloadStateView : FrameLayout {

    /**
     * Root of the inflated layout; every indicator is looked up under it on each bind.
     */
    private val contentView: View

    constructor(context: Context) : super(context) {
        contentView = inflateChild(R.layout.view_download_state)
        applyAttributes(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        contentView = inflateChild(R.layout.view_download_state)
        applyAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        contentView = inflateChild(R.layout.view_download_state)
        applyAttributes(attrs)
    }

    /**
     * This is the only place the inflated layout is added to the frame, so it must run exactly
     * once per instance, after contentView is set.
     */
    private fun applyAttributes(attrs: AttributeSet?) {
        addView(contentView)

        val playButton = contentView.findViewById<TintedImageView>(R.id.play_button) as TintedImageView
        playButton.allowPressAndSelect = false

        // The single-argument constructor passes null, so the layout's default play icon is kept.
        if (attrs != null) {
            val a = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.DownloadStateView,
                0, 0
            )

            try {
                // Optional drawable replacing the play button icon
                val playButtonVectorID = a.getResourceId(0, 0)

                // getResourceId returns the 0 default when the attribute is unset, so 0 leaves the
                // icon alone; a null drawable is ignored as well.
                if (playButtonVectorID != 0) {
                    val icon = ContextCompat.getDrawable(
                        context,
                        playButtonVectorID
                    )
                    if (icon != null)
                        playButton.setImageDrawable(icon)
                }
            } finally {
                // Runs even if loading the drawable throws, so the TypedArray is always released.
                a.recycle()
            }
        }
    }

    /**
     * Every indicator's visibility, progress and listener is reset on each call, so nothing from a
     * previously bound event survives. A state outside the listed cases hides every indicator.
     */
    fun bindState(event: DownloadableEvent, contentCallback: ContentCallback) {
        val downloadQueuedIndicator = contentView.findViewById<ImageView>(R.id.download_queued_icon)
        // Three states share the queued icon, which gets no click listener.
        val downloadQueuedStates = setOf(
            DownloadState.QUEUED,
            DownloadState.REQUESTED,
            DownloadState.ACQUIRING_LICENCE
        )
        downloadQueuedIndicator.visibility =
            if (downloadQueuedStates.contains(event.state)) View.VISIBLE else GONE

        val downloadProgressButton =
            contentView.findViewById<TintedProgressBarView>(R.id.download_progress_button)
        downloadProgressButton.let {
            it.visibility = if (event.state == DownloadState.DOWNLOADING) View.VISIBLE else GONE
            it.setProgress(event.downloadPercentage)
            // Listeners are set whatever the visibility; GONE views take no clicks, so only the
            // current state's action can fire.
            it.setOnClickListener(PauseClickListener(event, contentCallback))
        }

        val playButton = contentView.findViewById<TintedImageView>(R.id.play_button)
        playButton.let {
            it.visibility = if (event.state == DownloadState.DOWNLOADED) View.VISIBLE else GONE
            it.setOnClickListener(PlayClickListener(event, contentCallback))
        }

        val downloadPausedPlayButton =
            contentView.findViewById<TintedProgressBarView>(R.id.download_paused_button)
        downloadPausedPlayButton.let {
            it.visibility = if (event.state == DownloadState.PAUSED) View.VISIBLE else GONE
            // Shows the same percentage as the downloading button, so a paused row keeps its
            // progress.
            it.setProgress(event.downloadPercentage)
            it.setOnClickListener(ResumeClickListener(event, contentCallback))
        }

        val downloadFailedIcon = contentView.findViewById<ImageView>(R.id.download_failed_icon)
        downloadFailedIcon.let {
            it.visibility = if (event.state == DownloadState.ERROR) View.VISIBLE else GONE
            it.setOnClickListener(ErrorClickListener(event, contentCallback))
        }
    }

    class PauseClickListener(private val event: DownloadableEvent, private val callback: ContentCallback) : View.OnClickListener {
        override fun onClick(view: View) {
            callback.pauseDownload()
        }
    }

    class ResumeClickListener(private val event: DownloadableEvent, private val callback: ContentCallback) : View.OnClickListener {
        override fun onClick(view: View) {
            callback.resumeDownload()
        }
    }

    /**
     * Passes the event's id so the callback knows which failed download was tapped.
     */
    class ErrorClickListener(private val event: DownloadableEvent, private val callback: ContentCallback) : View.OnClickListener {
        override fun onClick(view: View) {
            callback.errorCallback(event.id)
        }
    }

    class PlayClickListener(private val event: DownloadableEvent, private val callback: ContentCallback) : View.OnClickListener {
        override fun onClick(view: View) {
            callback.playContent(event.id)
        }
    }

    /**
     * Receives the indicator taps. Pause and resume carry no content ID, while error and play
     * receive the event's id.
     */
    interface ContentCallback {
        fun pauseDownload()
        fun resumeDownload()
        fun errorCallback(contentID: String)
        fun playContent(contentID: String)
    }
}
