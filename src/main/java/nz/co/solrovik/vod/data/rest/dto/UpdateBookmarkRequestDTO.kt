/*
 * Request body sent when pushing one bookmark's playback position to the server.
 */
package nz.co.solrovik.vod.data.rest.dto

import androidx.annotation.Keep

@Keep
class UpdateBookmarkRequestDTO(
    val time: Long,
    val duration: Long,
    val subjectId: String,
    val seasonId: String?)
