package nz.co.solrovik.vod.data.dao;

import nz.co.solrovik.vod.data.model.SubContent;

/**
 * Dao class for SubContent model.
 */
public class SubContentDao extends GenericDao<SubContent> {

    /**
     * Adds nothing beyond GenericDao, so every query runs on SubContent.
     */
    public SubContentDao() {
        super(SubContent.class);
    }

}
