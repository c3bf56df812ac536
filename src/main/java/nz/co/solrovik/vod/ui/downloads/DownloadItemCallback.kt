/*
 * Callbacks a downloads row uses to report delete marking and to open an item's details.
 */
package nz.co.solrovik.vod.ui.downloads

import nz.co.solrovik.vod.ui.downloads.models.DownloadableEvent

interface DownloadItemCallback {
    fun deleteStateChange(item: DownloadableEvent, marked: Boolean)
    fun openContentDetails(contentID: String)
}
