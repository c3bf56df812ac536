/*
 * Signals a failed download, carrying the download and the reason.
 */
package nz.co.solrovik.vod.download2go

class DownloadException(val download: DownloadDTO, val reason: Reason) : Exception()
