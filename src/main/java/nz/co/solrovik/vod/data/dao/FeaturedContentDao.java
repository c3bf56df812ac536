package nz.co.solrovik.vod.data.dao;

import io.realm.RealmResults;

import nz.co.solrovik.vod.data.model.FeaturedContent;

/**
 * Dao class for FeaturedContent model.
 */
public class FeaturedContentDao extends GenericDao<FeaturedContent> {

    public FeaturedContentDao() {
        super(FeaturedContent.class);
    }

    /**
     * @return the featured items not marked as deleted, in carousel order. The results are live.
     */
    public RealmResults<FeaturedContent> getAllFeaturedContent() {
        return query().sort("order").findAll();
    }
}
