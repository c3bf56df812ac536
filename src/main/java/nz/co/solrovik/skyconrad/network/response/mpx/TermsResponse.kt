/*
 * Holds one nullable terms text; @Keep stops code shrinking from removing or renaming it.
 */
package nz.co.solrovik.skyconrad.network.response.mpx

import androidx.annotation.Keep

@Keep
class TermsResponse {
    val terms: String? = null
}
