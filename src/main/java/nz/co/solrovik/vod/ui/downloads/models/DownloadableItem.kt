/*
 * Shared id, size and expiry for single titles and series.
 */
package nz.co.solrovik.vod.ui.downloads.models

import org.joda.time.LocalDateTime

interface DownloadableItem {
    val id: String
    val size: Long
    val expires: LocalDateTime
}
