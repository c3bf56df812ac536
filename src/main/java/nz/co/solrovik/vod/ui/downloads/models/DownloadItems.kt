/*
 * Helpers shared by the download list rows. One turns a download record into the event model that
 * the rows bind. The other loads a poster with Picasso, using a locally cached copy of the image
 * as the placeholder and error image.
 */
package nz.co.solrovik.vod.ui.downloads.models

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.squareup.picasso.Picasso
import nz.co.solrovik.skyconrad.R
import nz.co.solrovik.skyconrad.utils.FileUtils
import nz.co.solrovik.skyconrad.utils.VODUtils
import nz.co.solrovik.vod.download2go.DownloadDTO
import org.joda.time.LocalDateTime

@JvmOverloads
fun convertToEvent(
    dto: DownloadDTO,
    markedForDelete: Boolean? = null
): DownloadableEvent {
    // The expiry value is scaled by 1000 into the milliseconds that LocalDateTime(Long) takes. An
    // item counts as an episode when its metadata has a parent content ID. markedForDelete stays
    // null unless the caller passes a value.
    return DownloadableEvent(
            dto.contentId, dto.metaData.title, dto.metaData.subtitle, dto.metaData.episodeTitle, dto.metaData.genre,
            dto.metaData.rating, dto.fileSize.toLong(), dto.metaData.duration, dto.metaData.synopsis,
            dto.metaData.thumbnailUrl?.let { VODUtils.getImageURL(it, "CatchupProductTileTab") },
            LocalDateTime(dto.expiryDate * 1000), dto.state, dto.downloadProgress,
            dto.metaData.parentContentID != null, markedForDelete
    )
}

fun loadOfflineImage(
    context: Context,
    originalURL: String?,
    contentID: String,
    targetView: ImageView
) {
    // The cached file path is the images directory path joined directly to the content ID, with no
    // separator added here.
    val cachedImageFileName = FileUtils.getImagesFileDirPath(context) + contentID

    val placeholderLoader = Picasso.get()
            .load(originalURL)

    // Prefer the locally cached image as placeholder and fallback, otherwise use the default poster
    Drawable.createFromPath(cachedImageFileName)?.let {
        placeholderLoader.placeholder(it)
                .error(it)

    } ?: run {
        placeholderLoader.placeholder(R.drawable.portrait_placeholder)
                .error(R.drawable.portrait_placeholder)
    }

    // Only the URL is fetched. The cached file never replaces it and only shows while loading or
    // when the load fails.
    placeholderLoader
            .into(targetView)
}
