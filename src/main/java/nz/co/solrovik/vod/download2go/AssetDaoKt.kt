/*
 * Converts a segmented download asset into a DownloadDTO, working out its display state, error
 * reason, progress percentage and expiry time. getDownload parses the asset's metadata JSON first,
 * because resolveState needs its catalog flag. It folds the three engine health flags into a
 * single transport-failure flag for resolveState and passes them separately to resolveReason. A
 * reason is computed only when the state comes out as ERROR.
 */
@file:JvmName("AssetDaoKt")

package nz.co.solrovik.vod.download2go

import android.util.Log
import com.google.gson.Gson
import com.briridor.virtuososdk.client.ISegmentedAsset
import java.net.URL
import kotlin.math.min
import nz.co.solrovik.vod.download2go.DownloadDTO.DownloadState.DOWNLOADED
import nz.co.solrovik.vod.download2go.DownloadDTO.DownloadState.DOWNLOADING
import nz.co.solrovik.vod.download2go.DownloadDTO.DownloadState.ERROR
import nz.co.solrovik.vod.download2go.DownloadDTO.DownloadState.EXPIRED
import nz.co.solrovik.vod.download2go.DownloadDTO.DownloadState.PAUSED
import nz.co.solrovik.vod.download2go.DownloadDTO.DownloadState.QUEUED
import nz.co.solrovik.vod.download2go.DownloadDTO.DownloadState.UNAVAILABLE
import nz.co.solrovik.vod.download2go.Reason.ACCOUNT_ACCESS_DENIED
import nz.co.solrovik.vod.download2go.Reason.ASSET_DOWNLOAD_DENIED
import nz.co.solrovik.vod.download2go.Reason.CONNECTION_ERROR
import nz.co.solrovik.vod.download2go.Reason.DEVICE_RUNNING_OUT_OF_POWER
import nz.co.solrovik.vod.download2go.Reason.DEVICE_RUNNING_OUT_OF_SPACE
import nz.co.solrovik.vod.download2go.Reason.REACHABILITY_ERROR
import nz.co.solrovik.vod.download2go.Reason.UNKNOWN

fun getDownload(asset: ISegmentedAsset, diskOk: Boolean = true, networkOK: Boolean = true, powerOK: Boolean = true): DownloadDTO {
    val segmentsCount = asset.totalSegments
    val segmentsCompleteCount = asset.totalSegmentsComplete
    val metaData = Gson().fromJson(asset.metadata, MetaData::class.java)
    // transportFailed is true when any one of disk, network or power is not OK.
    val resolvedState = resolveState(asset, metaData, !(diskOk and networkOK and powerOK))

    return DownloadDTO(
            contentId = asset.assetId,
            onlineManifestUrl = URL(asset.assetURL),
            metaData = metaData,
            state = resolvedState,
            stateReason = if (resolvedState == ERROR) resolveReason(asset, diskOk, networkOK, powerOK) else null,
            fragmentCount = segmentsCount,
            fragmentCompletedCount = segmentsCompleteCount,
            downloadProgress = completionPercent(segmentsCount, segmentsCompleteCount),
            downloadErrorCount = asset.errorCount.toInt(),
            fileSize = asset.expectedSize,
            currentSize = asset.currentSize,
            duration = asset.duration,
            firstPlayTime = asset.firstPlayTime,
            expirationAfterDownload = asset.ead,
            expirationAfterPlay = asset.eap,
            expiryDate = computeExpiry(asset),
            availabilityStart = asset.startWindow,
            availabilityEnd = asset.endWindow
    )
}

/**
 * An asset missing from the catalog is UNAVAILABLE whatever its download status.
 */
private fun resolveState(asset: ISegmentedAsset, metaData: MetaData, transportFailed: Boolean) =
    if (metaData.presentInCatalog) {
        when (asset.downloadStatus) {
            // Example: status 1 with all flags OK and 3 segments complete gives PAUSED. With 0
            // segments complete it gives QUEUED, and with the network flag false it gives ERROR.
            1 -> if (transportFailed) ERROR else if (asset.totalSegmentsComplete > 0) PAUSED else QUEUED
            2 -> DOWNLOADING
            10 -> DOWNLOADED
            11 -> EXPIRED
            15 -> QUEUED
            else -> ERROR
        }
    } else UNAVAILABLE

/**
 * The health flags are checked in the order disk, network, power, and the first one that fails
 * decides the reason. Only when all three are OK does the asset's status code choose it.
 */
private fun resolveReason(asset: ISegmentedAsset, diskOK: Boolean, networkOK: Boolean, powerOK: Boolean) =
    if (!diskOK) {
        Log.v("REASON", "Running out of space")
        DEVICE_RUNNING_OUT_OF_SPACE
    } else if (!networkOK) {
        Log.v("REASON", "Connection error")
        CONNECTION_ERROR
    } else if (!powerOK) {
        Log.v("REASON", "Running out of battery")
        DEVICE_RUNNING_OUT_OF_POWER
    } else {
        when (asset.downloadStatus) {
            3 -> CONNECTION_ERROR
            4 -> REACHABILITY_ERROR
            12 -> ASSET_DOWNLOAD_DENIED
            13 -> ACCOUNT_ACCESS_DENIED
            14 -> ASSET_DOWNLOAD_DENIED
            16 -> ASSET_DOWNLOAD_DENIED
            else -> UNKNOWN
        }
    }

// Values below one hour fall back to the download manager defaults
private fun computeExpiry(asset: ISegmentedAsset): Long {
    val ead = if (asset.ead >= 3600) asset.ead else DownloadManager.Companion.DEFAULT_EAD
    val eap = if (asset.eap >= 3600) asset.eap else DownloadManager.Companion.DEFAULT_EAP

    // After first play, expiry is the earliest of the window end, completion plus ead, and first
    // play plus eap. Example: endWindow 10000, completion 2000, ead 5000, firstPlay 3000 and eap
    // 3600 give min(10000, 7000, 6600) = 6600.
    if (asset.firstPlayTime > 0) {
        return min(
                min(
                        asset.endWindow,
                        asset.completionTime + ead
                ),
                asset.firstPlayTime + eap
        )
    } else if (asset.completionTime > 0) {
        // For a download that was completed but never played, expiry is the earlier of the window
        // end and completion plus ead.
        return min(
                asset.endWindow,
                asset.completionTime + ead
        )
    } else {
        // For a download not yet completed, expiry is the window start plus ead, and the window
        // end is not considered.
        return asset.startWindow + ead
    }
}

/**
 * The percentage is truncated toward zero; for example, 3 of 8 segments gives 37. A zero segment
 * count returns -1 instead of dividing.
 */
private fun completionPercent(count: Int, completeCount: Int) =
        if (count > 0) ((completeCount.toFloat() / count.toFloat()) * 100).toInt() else -1
