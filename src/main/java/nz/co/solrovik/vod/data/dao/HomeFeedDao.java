package nz.co.solrovik.vod.data.dao;

import io.realm.Realm;
import io.realm.RealmResults;

import nz.co.solrovik.vod.data.model.HomeFeedDetail;

/**
 * Dao class for HomeFeedDetail model.
 */
public class HomeFeedDao extends GenericDao<HomeFeedDetail> {

    public HomeFeedDao() {
        super(HomeFeedDetail.class);
    }

    /**
     * Returns list of home feeds sorted by railOrder
     *
     * @return the HomeFeedDetail objects sorted by railOrder.
     */
    public RealmResults<HomeFeedDetail> getAllFeedsSortedByOrder() {
        Realm realm = openRealm();
        // Sorted ascending by railOrder. Records marked as deleted are not filtered out here, and
        // the Realm stays open for the live results.
        return realm.where(modelClass).sort("railOrder").findAll();
    }
}
