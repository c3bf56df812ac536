/*
 * Holds an optional error code and message, both null by default.
 */
package nz.co.solrovik.vod.download2go

import androidx.annotation.Keep

@Keep
data class MpxError(
    val code: String? = null,
    val message: String? = null
)
