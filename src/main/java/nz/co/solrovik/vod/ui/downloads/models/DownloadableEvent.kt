/*
 * Holds one downloadable title's display text, download state and progress as an immutable value,
 * exposing id, size and expiry through DownloadableItem so it can sit in the same lists as series.
 */
package nz.co.solrovik.vod.ui.downloads.models

import nz.co.solrovik.vod.download2go.DownloadDTO
import org.joda.time.LocalDateTime

/**
 * Data-class equality compares every constructor field, so a change in state or downloadPercentage
 * yields an unequal instance; markedForDelete stays null unless given.
 */
data class DownloadableEvent(override val id: String,
                             val title: String?,
                             val subtitle: String?,
                             val episodeTitle: String?,
                             val genre: String?,
                             val rating: String?,
                             override val size: Long,
                             val duration: String?,
                             val synopsis: String?,
                             val imageURL: String?,
                             override val expires: LocalDateTime,
                             val state: DownloadDTO.DownloadState,
                             val downloadPercentage: Int,
                             val episode: Boolean,
                             val markedForDelete: Boolean? = null
) : DownloadableItem
