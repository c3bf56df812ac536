/*
 * Holds one bookmark entry from the bookmark service: its subject, playback position and duration,
 * and added and updated timestamps as strings.
 */
package nz.co.solrovik.skyconrad.network.response.mpx

import androidx.annotation.Keep

@Keep
data class BookmarkResponse(
        var ownerId: String?,
        var userId: String?,
        var subjectId: String,
        var time: Long,
        var duration: Long,
        var percentComplete: Float,
        var programId: String?,
        var seriesId: String?,
        var seasonId: String?,
        var added: String,
        var updated: String


)
