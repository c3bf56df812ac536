/*
 * Builds download metadata from catalogue content, formats byte counts for display and starts
 * offline playback of a downloaded item. Episode metadata records its parent content's ID, and
 * offline playback later uses that parent ID to choose between episode and standalone playback.
 * Lookup failures raise RuntimeException in the metadata builders, while playback failures are
 * logged and reported through a caller-supplied callback.
 */
package nz.co.solrovik.vod.download2go

import android.app.Activity
import android.content.res.Resources
import android.util.Log
import kotlin.math.ceil
import nz.co.solrovik.skyconrad.R
import nz.co.solrovik.skyconrad.utils.LogUtils
import nz.co.solrovik.skyconrad.utils.VODUtils
import nz.co.solrovik.vod.data.dao.ContentDao
import nz.co.solrovik.vod.data.model.Content
import nz.co.solrovik.vod.data.model.SubContent

// Byte counts of the binary data units
internal const val DATA_KB = 1024f
/**
 * Float products: DATA_MB is 1,048,576 bytes and DATA_GB is 1,073,741,824 bytes.
 */
internal const val DATA_MB = DATA_KB * DATA_KB
internal const val DATA_GB = DATA_MB * DATA_KB

/**
 * Mixes fields from the episode and its parent; setting parentContentID here is what later routes
 * playback to the episode path.
 */
fun createMetadataFromSubContent(content: Content, subContent: SubContent, resources: Resources) : MetaData {
    return MetaData(
        title = subContent.seriesTitle,
        subtitle = resources.getString(R.string.downloads_episode_subtitle, subContent.episodeNumber),
        episodeTitle = subContent.episodeTitle,
        episodeNumber = subContent.episodeNumber,
        synopsis = subContent.episodeSynopsis,
        rating = subContent.rating,
        parentContentID = content.id,
        parentTitle = subContent.seriesTitle,
        parentSubtitle = resources.getString(R.string.downloads_series_subtitle, subContent.seasonNumber),
        parentGenre = content.genre,
        parentThumbnailUrl = content.portraitImageURL,
        parentRating = content.rating)
}

/**
 * Throws RuntimeException when either the content or the sub-content with the given ID is absent.
 */
fun createMetaDataFromSubContentID(resources: Resources, contentID: String, subContentID: String, contentDao: ContentDao) : MetaData {
    val content = contentDao.viewById(contentID)
            ?: throw RuntimeException("Content with ID $contentID cannot be found")
    val subContent = content.subContent.find { it.id == subContentID } ?:
            throw RuntimeException("Subcontent with ID $subContentID cannot be found")
    return createMetadataFromSubContent(content, subContent, resources)
}

/**
 * No parentContentID is passed here, unlike the episode builder.
 */
fun createMetadataFromContent(content: Content) : MetaData {
    return MetaData(
            title = content.title,
            genre = content.genre,
            rating = content.rating,
            duration = content.duration,
            synopsis = content.synopsis,
            thumbnailUrl = content.portraitImageURL)
}

fun createMetaDataFromContentID(contentID: String, contentDao: ContentDao) : MetaData {
    val content = contentDao.viewById(contentID)
            ?: throw RuntimeException("Content with ID $contentID cannot be found")
    return createMetadataFromContent(content)
}

fun calculateDataUnits(resources: Resources, size: Long) : Pair<Float, String>{
    val dataSize = size.toFloat()
    // Only sizes strictly above 1 GB use GB, unrounded; exactly 1,073,741,824 bytes gives 1024 MB.
    // Smaller sizes are rounded up to whole MB: 5,000,000 bytes is 4.77 MB, reported as 5.
    return if (dataSize / DATA_GB > 1) {
        return Pair(dataSize / DATA_GB, resources.getString(R.string.downloads_unit_gb))
    } else {
        return Pair(ceil(dataSize.toDouble() / DATA_MB).toFloat(), resources.getString(R.string.downloads_unit_mb))
    }
}

fun playOfflineVideo(activity: Activity, downloadManager: DownloadManager, contentDao: ContentDao, download: DownloadDTO, playbackErrorCallback: () -> Unit) {
    // Disposing right after subscribe means only a playlist delivered during the subscribe call
    // reaches these callbacks.
    downloadManager.getPlaylist(download = download).subscribe({
        launchOfflinePlayback(activity, contentDao, it, playbackErrorCallback)
    },{
        Log.e("DownloadUtils", "Error while offline video playback", it)
        LogUtils.logException(RuntimeException("Error while offline video playback", it))
        playbackErrorCallback()
    }).dispose()
}

private fun launchOfflinePlayback(activity: Activity, dao: ContentDao, dto: DownloadDTO, function: () -> Unit) {
    // Every failure below, including a missing manifest URL or missing content, ends in the catch
    // block, which logs it and calls the error callback.
    try {
        val manifest = dto.offlineManifestUrl?.toString() ?: throw RuntimeException ("Offline playback manifest URL is missing")
        // A null parent ID marks standalone content looked up by its own ID; otherwise contentId
        // is an episode ID searched within the parent's sub-content.
        if(dto.metaData.parentContentID == null) {
            val content = dao.viewById(dto.contentId) ?: throw RuntimeException ("Content not available while offline video playback")
            Log.v("DownloadsFragment", "Video playback initiated, manifest url: $manifest")
            VODUtils.initiateVODPlayBack(activity, content, manifest)
        } else {
            val content = dao.viewById(dto.metaData.parentContentID)
            val subContent = content.subContent.find { it.id == dto.contentId } ?: throw RuntimeException ("Subcontent not available while offline video playback")
            Log.v("DownloadsFragment", "Video playback initiated, manifest url: $manifest")
            VODUtils.initiateVODEpisodePlayBack(activity, subContent, content, manifest)
        }
    } catch (e : Exception) {
        Log.e("DownloadsFragment", "Error while launching playback", e)
        LogUtils.logException(RuntimeException("Error while launching playback", e))
        function()
    }
}
