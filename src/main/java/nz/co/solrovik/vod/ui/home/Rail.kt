/*
 * Holds the settings for one home-screen rail: its type number, its feed detail and its items,
 * which come either as plain Content or as FeaturedContent. setupRail sets the type and detail
 * together. Each content list is set on its own. Until they are set, the getters return 0 or null.
 */
package nz.co.solrovik.vod.ui.home

import io.realm.RealmResults
import nz.co.solrovik.vod.data.model.Content
import nz.co.solrovik.vod.data.model.FeaturedContent
import nz.co.solrovik.vod.data.model.HomeFeedDetail

class Rail {

    private var railType = 0
    private var railData: HomeFeedDetail? = null
    private var railContent: List<Content>? = null
    /**
     * Kept separate from railContent so that featured rails can hold the RealmResults they were
     * given, stored under its List type.
     */
    private var featuredRailContent: List<FeaturedContent>? = null

    internal fun setupRail(railType: Int, railData: HomeFeedDetail?) {
        this.railType = railType
        this.railData = railData
    }

    fun getRailContent(): List<Content>? {
        return railContent
    }

    internal fun setRailContent(railContent: ArrayList<Content>) {
        this.railContent = railContent
    }

    internal fun setFeaturedRailContent(railContent: RealmResults<FeaturedContent>) {
        this.featuredRailContent = railContent
    }

    fun getFeaturedRailContent(): List<FeaturedContent>? {
        return featuredRailContent
    }

    fun getRailData(): HomeFeedDetail? {
        return railData
    }

    fun getRailType(): Int {
        return railType
    }
}
