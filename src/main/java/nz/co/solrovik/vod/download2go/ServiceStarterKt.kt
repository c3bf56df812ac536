/*
 * Notification channel ids shared by the receiver and the service starter.
 */
@file:JvmName("ServiceStarterKt")

package nz.co.solrovik.vod.download2go

const val DOWNLOADS_CHANNEL_ID = "DOWNLOADS_CHANNEL"

const val DOWNLOADS_PROGRESS_CHANNEL_ID = "DOWNLOADS_PROGRESS_CHANNEL"
