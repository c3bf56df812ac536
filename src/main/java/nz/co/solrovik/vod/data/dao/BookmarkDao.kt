/*
 * Realm reads and writes for bookmarks, built on GenericDao's query, openRealm and modelClass.
 * Reads return live results, some loaded asynchronously. Updates copy rows out of Realm, change
 * their flags and write them back with copyToRealmOrUpdate inside a transaction, so existing rows
 * are replaced by primary key.
 */
package nz.co.solrovik.vod.data.dao

import io.realm.RealmResults
import io.realm.Sort
import nz.co.solrovik.vod.data.model.Bookmark
import timber.log.Timber

class BookmarkDao : GenericDao<Bookmark>(Bookmark::class.java) {
    /**
     * Sorted newest first by updatedTimestamp; the results fill in asynchronously and may be empty
     * until loaded.
     */
    fun getBookmarks(): RealmResults<Bookmark> =
            query().findAllAsync().sort("updatedTimestamp", Sort.DESCENDING)

    fun getBookmarkByContentId(contentId: String): Bookmark? {
        return query().equalTo("contentId",contentId).findFirst()
    }

    /**
     * Only bookmarks that are not yet synced and not flagged deleted, loaded synchronously.
     */
    fun getUnsyncedBookmark() : RealmResults<Bookmark>{
        return query().equalTo("isSynced",false).equalTo("isDeleted",false).findAll()
    }

    fun getBookmarksByContentId(contentId: String): RealmResults<Bookmark>? {
        return query().equalTo("contentId",contentId).findAllAsync()
    }

    fun getBookmarksBySeasonId(seasonId: String): RealmResults<Bookmark>? {
        return query().equalTo("seasonId",seasonId).findAllAsync()
    }

    /**
     * Soft delete that sets isDeleted on every bookmark, or only on already synced ones when
     * onlySynced is true; the rows stay in the table.
     */
    fun markAsDeleted(onlySynced: Boolean){
        openRealm().use {
            it.executeTransaction {
                var bookmarkRealmResults = it.where(modelClass)
                if (onlySynced){
                    bookmarkRealmResults = bookmarkRealmResults.and().equalTo("isSynced",true)
                }
                val bookmarks = bookmarkRealmResults.findAll()
                if(!bookmarks.isEmpty()){
                    // Flags are set on detached copies and written back in the same transaction;
                    // an empty result skips the write.
                    val copyBookmark = it.copyFromRealm(bookmarks)
                    copyBookmark.map {
                        it.isDeleted = true
                    }
                    it.copyToRealmOrUpdate(copyBookmark)
                }
            }
        }
    }

    /**
     * A null seasonId matches rows whose seasonId is null.
     */
    fun getBookmarkByContentIdAndSeasonId(contentId: String, seasonId: String?): Bookmark? {
        return query().equalTo("seasonId",seasonId).and()
                .equalTo("contentId",contentId).findFirst()
    }


    fun markAsSynced(contentId: String, seasonId: String?) {
        openRealm().use {
            it.executeTransaction {
                val bookmark = it.where(modelClass).equalTo("seasonId",seasonId).and()
                        .equalTo("contentId",contentId).findFirst()
                if (bookmark!=null){
                    val copyFromRealm = it.copyFromRealm(bookmark)
                    copyFromRealm.isSynced = true
                    Timber.d(copyFromRealm.toString())
                    it.copyToRealmOrUpdate(copyFromRealm)
                }
            }
        }
    }
     /**
      * An empty list returns before any Realm is opened.
      */
     override fun save(items : List<Bookmark>){
        if (items.isEmpty()) {
            return
        }
        openRealm().use {
            it.executeTransactionAsync { it.copyToRealmOrUpdate(items) }

        }
    }
    override fun save(model : Bookmark) {
        openRealm().use {
            it.executeTransactionAsync { it.copyToRealmOrUpdate(model) }
        }
    }

    companion object

}
