/*
 * Token renewal request body; @Keep stops shrinking from removing or renaming it.
 */
package nz.co.solrovik.vod.auth

import androidx.annotation.Keep

@Keep
data class RenewSkyTokenRequestDTO(val deviceID: String? = null, val deviceIP: String? = null, val sessionToken: String? = null)
