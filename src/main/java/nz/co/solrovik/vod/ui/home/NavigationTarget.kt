package nz.co.solrovik.vod.ui.home

import androidx.annotation.IdRes
import nz.co.solrovik.skyconrad.R
import nz.co.solrovik.skyconrad.utils.Parsable

/**
 * Each destination carries its navigation menu item resource id as its Parsable<Int> id.
 */
enum class NavigationTarget(@IdRes override val id: Int): Parsable<Int> {
    HOME(id = R.id.nav_home),
    LIVE(id = R.id.nav_live),
    WATCHLIST(id = R.id.nav_watchlist),
    TV_GUIDE(id = R.id.nav_tv_guide),
    ON_DEMAND(id = R.id.nav_catchup),
    DOWNLOADS(id = R.id.nav_downloads),
    SETTINGS(id = R.id.nav_settings),
    ;
}
