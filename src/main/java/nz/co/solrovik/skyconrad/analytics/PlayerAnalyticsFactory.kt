/*
 * Hands out the analytics implementation, so callers depend only on the PlayerAnalytics interface.
 */
package nz.co.solrovik.skyconrad.analytics

import android.content.Context

class PlayerAnalyticsFactory {

    companion object {

        @JvmStatic
        fun createPlayerAnalytics(context: Context): PlayerAnalytics =
                YouboraAnalyticsImpl(context)
    }
}
