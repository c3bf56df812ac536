/*
 * Groups episode events under one series entry whose size defaults to their total.
 */
package nz.co.solrovik.vod.ui.downloads.models

import org.joda.time.LocalDateTime

/**
 * Size is fixed at construction: episodes of 100 and 250 give 350, an empty list gives 0, and copy
 * with new episodes keeps the old size.
 */
data class DownloadableSeries(override val id: String,
                              val title: String,
                              val subtitle: String?,
                              val genre: String?,
                              val rating: String?,
                              val imageURL: String?,
                              override val expires: LocalDateTime,
                              val episodes: List<DownloadableEvent>,
                              override val size: Long = episodes.map { it.size }.sum()
) : DownloadableItem
