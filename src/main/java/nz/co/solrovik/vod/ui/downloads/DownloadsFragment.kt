/*
 * Shows the user's offline downloads as a list, with standalone events and series whose episodes
 * are grouped under them, and supports playback, error details and batch deletion. Each resume
 * subscribes to the download manager's stream. Each emission updates the status text and is
 * converted by convertDTOList into list models, which are handed to the adapter. downloadDtos
 * holds the raw records for playback and deletion, while downloadables holds the displayed models
 * with their delete marks. The host activity drives delete mode through the button callbacks and
 * onDeleteStateButtonClicked. The adapter reports marks back through itemCallback, and the confirm
 * dialog's callback deletes the marked records.
 */
package nz.co.solrovik.vod.ui.downloads

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlin.concurrent.fixedRateTimer

import nz.co.solrovik.androidutils.ui.DisposableAwareFragment
import nz.co.solrovik.androidutils.ui.SimpleDialogFragment
import nz.co.solrovik.skyconrad.R
import nz.co.solrovik.skyconrad.activities.download2go.DownloadableContentActivity
import nz.co.solrovik.skyconrad.utils.LogUtils
import nz.co.solrovik.skyconrad.utils.SkyHelper
import nz.co.solrovik.skyconrad.utils.UICommons
import nz.co.solrovik.skyconrad.utils.VODUtils
import nz.co.solrovik.skyconrad.views.TintedImageView
import nz.co.solrovik.vod.data.dao.ContentDao
import nz.co.solrovik.vod.download2go.DownloadDTO
import nz.co.solrovik.vod.download2go.DownloadDTO.DownloadState
import nz.co.solrovik.vod.download2go.DownloadManager
import nz.co.solrovik.vod.download2go.playOfflineVideo
import nz.co.solrovik.vod.download2go.showDownloadError
import nz.co.solrovik.vod.ui.downloads.models.DownloadableEvent
import nz.co.solrovik.vod.ui.downloads.models.DownloadableItem
import nz.co.solrovik.vod.ui.downloads.models.DownloadableSeries
import nz.co.solrovik.vod.ui.downloads.models.convertToEvent
import nz.co.solrovik.vod.ui.programdetails.ProgramDetailsActivity

import org.joda.time.LocalDateTime

import timber.log.Timber

class DownloadsFragment : DisposableAwareFragment() {

    companion object {
        const val TAG = "DownloadsFragment"
        const val DIALOG_DELETE_CONFIRM = "deleteconfirmdialog"
        const val DIALOG_ERROR = "errordialog"

        /**
         * The flag is stored under "findvisible", which onViewCreated reads through arguments!!,
         * so an instance created without this factory crashes there.
         */
        fun createInstance(findContentVisible: Boolean): DownloadsFragment {
            val fragment = DownloadsFragment()
            val args = Bundle()
            args.putBoolean("findvisible", findContentVisible)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Created once in onAttach; a later attach reuses the existing instance.
     */
    private lateinit var downloadManager: DownloadManager
    /**
     * Decides the delete button label and whether unmarked events get false (selectable) or null
     * as their mark.
     */
    private var deleteMode = false

    /**
     * Set by the host; while null, the matching button update is skipped. onDetach clears only the
     * text callback.
     */
    private var deleteButtonTextCallback: ((String) -> Unit)? = null
    private var deleteButtonEnableCallback: ((Boolean) -> Unit)? = null
    private val contentDao = ContentDao()

    private val contentCallback = object : DownloadStateView.ContentCallback {
        override fun playContent(contentID: String) {
            this@DownloadsFragment.playContent(contentID)
        }

        override fun pauseDownload() {
            downloadManager.pauseDownloads()
        }

        override fun resumeDownload() {
            downloadManager.resumeDownloads()
        }

        override fun errorCallback(contentID: String) {
            this@DownloadsFragment.showErrorDialog(contentID)
        }
    }

    private val itemCallback = object : DownloadItemCallback {
        override fun openContentDetails(contentID: String) {
            ProgramDetailsActivity.push(context, contentID)
        }

        override fun deleteStateChange(item: DownloadableEvent, marked: Boolean) {
            setMarkedForDelete(item, marked)
        }
    }

    /**
     * Property initialisers run in declaration order, so both callback objects must stay declared
     * above this line or the adapter would receive null.
     */
    private val adapter = DownloadsListAdapter(itemCallback, contentCallback)

    /**
     * The timer starts when the fragment is constructed and fires every 60 seconds on a non-daemon
     * thread, rebinding every row; ticks are dropped while no activity is attached, and it is
     * cancelled only in onDestroy.
     */
    private val refreshTimer = fixedRateTimer("download refresh timer", false, period = 60000L) {
        activity?.runOnUiThread {
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Latest emission from the download manager; lookups by content id for playback, error dialogs
     * and deletion search this list.
     */
    private var downloadDtos: List<DownloadDTO> = listOf()
    /**
     * Current list models carrying delete marks; markedIds and convertDTOList read the marks from
     * here.
     */
    private var downloadables: List<DownloadableItem> = listOf()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (!this::downloadManager.isInitialized) {
            downloadManager = DownloadManager(context)
        }
        // Sets the host's button state, which is disabled with the Edit label while the list is
        // still empty.
        refreshDeleteControls(false)

        // Dismisses any delete-confirm or error dialog still showing under these tags.
        SimpleDialogFragment.dismissDialogs(fragmentManager!!, DIALOG_DELETE_CONFIRM, DIALOG_ERROR)
    }

    override fun onDetach() {
        deleteButtonTextCallback = null
        super.onDetach()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_downloads, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(activity)
        view.findViewById<RecyclerView>(R.id.list).adapter = adapter
        view.findViewById<RecyclerView>(R.id.list).visibility = View.VISIBLE
        val animator = DefaultItemAnimator()
        // Marking rows replaces their data through setData; disabling change animations avoids a
        // crossfade on each toggle.
        animator.supportsChangeAnimations = false
        view.findViewById<RecyclerView>(R.id.list).itemAnimator = animator

        view.findViewById<TextView>(R.id.find_content_button).visibility =
            if (arguments!!.getBoolean("findvisible")) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.empty_list_container).visibility = View.GONE

        view.findViewById<TextView>(R.id.find_content_button).setOnClickListener {
            activity?.let {
                DownloadableContentActivity.push(it)
            }
        }
        view.findViewById<TextView>(R.id.find_content_button).typeface =
            SkyHelper.getEuclidAllCapsFont(activity!!.applicationContext)
    }

    /**
     * addUntilPause ties the subscription to this resume, so every resume re-subscribes and
     * receives a fresh emission.
     */
    override fun onResume() {
        downloadManager.getDownloads()
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                Timber.d("downloadableList = $downloadables")
                downloadDtos = it
                // Paused downloads count as in progress. For example, two downloading, one paused
                // and three downloaded give itemCount 3 and completeCount 3 with the "downloading"
                // string; with none in progress the "complete" string is used.
                val itemCount =
                    it.count { d ->
                        d.state in setOf(
                            DownloadState.REQUESTED,
                            DownloadState.ACQUIRING_LICENCE,
                            DownloadState.QUEUED,
                            DownloadState.DOWNLOADING,
                            DownloadState.PAUSED
                        )
                    }
                val completeCount = it.count { d -> d.state === DownloadState.DOWNLOADED }
                // This runs on the main thread inside map and throws if the view is already gone.
                view!!.findViewById<TextView>(R.id.items_downloading_text).text = getString(
                    if (itemCount == 0) {
                        R.string.downloads_items_complete
                    } else {
                        R.string.downloads_items_downloading
                    },
                    itemCount,
                    completeCount
                )
                // Runs before downloadables is replaced, so the marks from the previous list carry
                // over to the refreshed one.
                convertDTOList(it)
            }
            .doOnNext { new ->
                downloadables = new
                // Called after downloadables is assigned so the button's enabled state reflects
                // whether the new list is empty.
                refreshDeleteControls(false)
                adapter.setData(new.toTypedArray())
                val hasItems = new.isNotEmpty()
                view?.let { v ->
                    v.findViewById<View>(R.id.list_container).visibility = if (hasItems) View.VISIBLE else View.GONE
                    v.findViewById<View>(R.id.empty_list_container).visibility = if (hasItems) View.GONE else View.VISIBLE
                    v.findViewById<TextView>(R.id.find_content_button).text = getString(
                        if (hasItems) {
                            R.string.downloads_find_more_content_button_text
                        } else {
                            R.string.downloads_find_content_button_text
                        }
                    )
                }
            }
            .subscribe({}, { e -> Timber.e(e, "Error while loading downloads") })
            .let { addUntilPause(it) }
        super.onResume()
        downloadManager.onResume()
    }

    override fun onPause() {
        super.onPause()
        downloadManager.onPause()
    }

    override fun onDestroy() {
        refreshTimer.cancel()
        super.onDestroy()
    }

    fun setDeleteStateButtonTextCallback(callback: (String) -> Unit) {
        deleteButtonTextCallback = callback
        refreshDeleteControls(false)
    }

    fun setDeleteStateButtonEnableCallback(callback: (Boolean) -> Unit) {
        deleteButtonEnableCallback = callback
        refreshDeleteControls(false)
    }

    /**
     * Entering delete mode expands all series, then toggles the mode. With no marks, only the
     * controls refresh: entering shows Cancel and resets all marks to false, while leaving resets
     * them to null. Marks can only exist while already in delete mode, so that path leaves the
     * mode before asking for confirmation.
     */
    fun onDeleteStateButtonClicked() {
        if (!deleteMode) {
            adapter.expandAllSeriesItems()
        }

        deleteMode = !deleteMode

        val idsToDelete = markedIds()
        if (idsToDelete.isEmpty()) {
            refreshDeleteControls(true)
        } else {
            showDeleteConfirmDialog(idsToDelete.size > 1)
        }
    }

    fun clearDeleteMode() {
        deleteMode = false
        refreshDeleteControls(true)
    }

    /**
     * Label rules: an empty list gives a disabled Edit button; delete mode with no marks gives
     * Cancel; delete mode with marks gives Delete; otherwise Edit.
     */
    private fun refreshDeleteControls(refreshList: Boolean) {
        // Without a context the button update is skipped, but a requested list reset still runs
        // below.
        context?.let { c ->
            val isEmpty = downloadables.isEmpty()
            if (isEmpty) {
                deleteButtonEnableCallback?.invoke(false)
                deleteButtonTextCallback?.invoke(c.getString(R.string.downloads_edit_button))
            } else {
                deleteButtonEnableCallback?.invoke(true)
                val ids = markedIds()
                deleteButtonTextCallback?.invoke(
                    c.getString(
                        if (deleteMode) {
                            if (ids.isEmpty()) {
                                R.string.downloads_cancel_button
                            } else {
                                R.string.downloads_delete_button
                            }
                        } else {
                            R.string.downloads_edit_button
                        }
                    )
                )
            }
        }

        if (refreshList) {
            // Overwrites every mark, clearing any selection: false while in delete mode, null
            // otherwise.
            downloadables = downloadables.map { copyItemWithMark(it, if (deleteMode) false else null) }
            adapter.setData(downloadables.toTypedArray())
        }
    }

    /**
     * Series are marked through each of their episodes; any other item subtype throws.
     */
    private fun copyItemWithMark(item: DownloadableItem, markedForDelete: Boolean?): DownloadableItem {
        return when (item) {
            is DownloadableEvent -> item.copy(markedForDelete = markedForDelete)
            is DownloadableSeries -> item.copy(episodes = item.episodes.map { it.copy(markedForDelete = markedForDelete) })
            else -> throw RuntimeException("Unknown item type: $item")
        }
    }

    /**
     * Only marks equal to true count; both false and null are treated as unmarked.
     */
    private fun markedIds(): HashSet<String> {
        val events = downloadables.flatMap {
            when (it) {
                is DownloadableEvent -> if (it.markedForDelete == true) listOf(it) else listOf()
                is DownloadableSeries -> it.episodes.filter { e -> e.markedForDelete == true }
                else -> throw RuntimeException("Unknown item type: $it")
            }
        }
        return events.map { it.id }.toHashSet()
    }

    private fun convertDTOList(list: List<DownloadDTO>): List<DownloadableItem> {
        val downloadables = ArrayList<DownloadableItem>()
        val ids = markedIds()

        // A null parent id means standalone events, and each non-null id becomes one series row.
        val grouped = list.groupBy { it.metaData.parentContentID }
        grouped.forEach {
            val series = it.key
            if (series == null) {
                it.value.forEach { dto ->
                    downloadables.add(
                        convertToEvent(
                            dto,
                            if (deleteMode || ids.isNotEmpty()) ids.contains(dto.contentId) else null
                        )
                    )
                }
            } else {
                // Series title, genre, rating and image come from the first record in the group,
                // and parentTitle!! throws if it is missing.
                val first = it.value[0]
                // groupBy never yields an empty group, so minBy is non-null. The earliest
                // availabilityEnd of the episodes becomes the series expiry.
                val lastAvailable = it.value.minBy { dto -> dto.availabilityEnd }!!.availabilityEnd
                // availabilityEnd is multiplied by 1000, treating it as seconds since the epoch
                // converted to milliseconds; for example, 1000 becomes 1,000,000 ms.
                val expires = LocalDateTime(lastAvailable * 1000)
                val title = first.metaData.parentTitle!!
                val subtitle = first.metaData.parentSubtitle
                val genre = first.metaData.parentGenre
                val rating = first.metaData.parentRating
                val imageURL = VODUtils.getImageURL(
                    first.metaData.parentThumbnailUrl,
                    "CatchupProductTileTab"
                )
                val items =
                    it.value.sortedBy { dto -> dto.metaData.episodeNumber }.map { dto ->
                        convertToEvent(dto, if (deleteMode || ids.isNotEmpty()) ids.contains(dto.contentId) else null)
                    }
                downloadables.add(
                    DownloadableSeries(
                        series,
                        title,
                        subtitle,
                        genre,
                        rating,
                        imageURL,
                        expires,
                        items
                    )
                )
            }
        }
        // Rows are ordered by expiry, soonest first, regardless of the grouping order.
        return downloadables.sortedBy { it.expires }
    }

    /**
     * Rebuilds the models with the one event's mark changed, then refreshes the button label and
     * the adapter.
     */
    private fun setMarkedForDelete(event: DownloadableEvent, marked: Boolean) {

        val list = this.downloadables.map {
            when (it) {
                is DownloadableEvent -> markEvent(it, event, marked)
                is DownloadableSeries -> it.copy(episodes = it.episodes.map { e ->
                    markEvent(
                        e,
                        event,
                        marked
                    )
                })
                else -> throw RuntimeException("Unknown item type: $it")
            }
        }
        this.downloadables = list
        refreshDeleteControls(false)
        adapter.setData(this.downloadables.toTypedArray())
    }

    private fun markEvent(
        event: DownloadableEvent,
        target: DownloadableEvent,
        marked: Boolean
    ): DownloadableEvent {
        // Uses structural equality, so the target must match the current model in every field,
        // including its present mark.
        if (event == target) {
            return event.copy(markedForDelete = marked)
        }
        return event
    }

    /**
     * By the time this runs, onDeleteStateButtonClicked has already left delete mode, so either
     * answer resets all marks to null. Yes deletes only the raw records whose content id is
     * marked.
     */
    private val deleteConfirmCallback = { act: Boolean ->
        if (act) {
            val ids = markedIds()
            downloadManager.delete(downloadDtos.filter { r -> ids.contains(r.contentId) })
            refreshDeleteControls(true)
        } else {
            refreshDeleteControls(true)
        }
    }

    private fun showDeleteConfirmDialog(multiple: Boolean) {
        SimpleDialogFragment.open(
            fragmentManager!!,
            DIALOG_DELETE_CONFIRM,
            deleteConfirmCallback,
            null,
            if (multiple) {
                R.string.download_settings_delete_items_confirm_message
            } else {
                R.string.download_settings_delete_item_confirm_message
            },
            R.string.yes,
            R.string.cancel,
            TintedImageView.getCurrentTintColor(),
            true
        )
    }

    /**
     * Missing records and exceptions thrown while starting playback are logged and reported, and
     * playback failures reported through the error lambda show the same snackbar.
     */
    private fun playContent(contentId: String) {
        val act = activity ?: return
        try {
            val dto = findDownloadDto(contentId)
            playOfflineVideo(act, downloadManager, contentDao, dto) {
                showPlaybackError()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error while initiating offline playback", e)
            LogUtils.logException(RuntimeException("Offline playback failed", e))
            showPlaybackError()
        }
    }

    /**
     * Throws when the id is not in the latest emission; both callers catch this.
     */
    private fun findDownloadDto(contentId: String): DownloadDTO =
        downloadDtos.firstOrNull { it.contentId == contentId }
            ?: throw RuntimeException("Content cannot be found: $contentId")

    /**
     * Returns null and shows nothing when the view is gone.
     */
    private fun showPlaybackError(): Snackbar? = view?.let {
        UICommons.showErrorSnackBar(
            it,
            R.string.downloads_playback_error
        )
    }

    private fun showErrorDialog(contentId: String) {
        // Skipped when not added, because the dialog needs the activity and fragment manager; any
        // failure is only logged.
        if (!isAdded) return
        try {
            showDownloadError(activity!!, fragmentManager!!, findDownloadDto(contentId).stateReason, DIALOG_ERROR)
        } catch (e: Exception) {
            Log.e(TAG, "Error while showing error dialog", e)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
