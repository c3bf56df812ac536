package nz.co.solrovik.vod.download2go

import java.net.URL

/**
 * Holds a read-only snapshot of one download: content id, online and offline manifest URLs,
 * metadata, availability and expiry timestamps, size and fragment progress, and its state with an
 * optional reason. Every field except metaData and state has a default, so only those two must be
 * given, and the nested enum lists the states a download can be in.
 */
data class DownloadDTO(
    val contentId: String = "",
    val onlineManifestUrl: URL? = null,
    val offlineManifestUrl: URL? = null,
    val metaData: MetaData,
    internal val availabilityStart: Long = 0,
    internal val expirationAfterPlay: Long = 0,
    internal val expirationAfterDownload: Long = 0,
    internal val availabilityEnd: Long = 0,
    val expiryDate: Long = 0,
    val firstPlayTime: Long = 0,
    val currentSize: Double = 0.0,
    val fileSize: Double = 0.0,
    val duration: Long = 0,
    val state: DownloadState,
    val stateReason: Reason? = null,
    val fragmentCount: Int = 0,
    val fragmentCompletedCount: Int = 0,
    val downloadProgress: Int = 0,
    val downloadErrorCount: Int = 0
) {
    enum class DownloadState {
        REQUESTED,
        QUEUED,
        ACQUIRING_LICENCE,
        DOWNLOADING,
        PAUSED,
        DOWNLOADED,
        ERROR,
        UNAVAILABLE,
        EXPIRED
    }
}
