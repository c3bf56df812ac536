package nz.co.solrovik.vod.data.dao;

import android.util.Log;

import androidx.annotation.NonNull;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.List;

/**
 * Helper class for Realm datas
 *
 * @param <MODEL> the type of Class that is a RealmObject.
 */
public class GenericDao<MODEL extends RealmObject> {

    private static final String TAG = "GenericDao";

    /**
     * Realm class that every query in this helper runs against. Fields named in queries here
     * ("id", "isDeleted", "lastLocalUpdate") must exist on it.
     */
    final Class<MODEL> modelClass;

    /**
     * Constructor
     *
     * @param modelClass the Class instance for the given type of data.
     */
    GenericDao(Class<MODEL> modelClass) {
        this.modelClass = modelClass;
    }

    /**
     * Lists all the datas
     *
     * @return list of datas
     */
    public RealmResults<MODEL> listAll() {
        // The Realm is left open because the returned results are live and stop being usable once
        // their Realm is closed. They are bound to the calling thread.
        Realm realm = openRealm();
        return realm.where(modelClass).findAll();
    }

    /**
     * Builds a query over the datas that are not marked as deleted
     *
     * @return RealmQuery of the datas not marked as deleted
     */
    public RealmQuery<MODEL> query() {
        Realm realm = openRealm();
        // The model must have a boolean isDeleted field, or Realm rejects the query.
        return realm.where(modelClass).equalTo("isDeleted", false);
    }

    /**
     * Finds the data with the given String id that is not marked as deleted.
     *
     * @param value the id wanted to be found.
     * @return the data with the given id, or null if none is found
     */
    public MODEL viewById(@NonNull final String value) {
        Realm realm = openRealm();
        MODEL data = null;
        try {
            // Unlike the long overload, records marked as deleted are skipped here.
            data = realm.where(modelClass)
                    .equalTo("id", value)
                    .and()
                    .equalTo("isDeleted", false)
                    .findFirst();
        } catch (IllegalArgumentException e) {
            // Realm reports an unknown field or a value of the wrong type with
            // IllegalArgumentException. In that case null is returned.
            e.printStackTrace();
            realm.close();
        }
        return data;
    }

    /**
     * Finds the specified data by the given Long type the value
     *
     * @param id - the id
     * @return this data
     */
    public MODEL viewById(long id) {
        Realm realm = openRealm();
        MODEL data = null;
        try {
            // Records marked as deleted are returned too.
            data = realm.where(modelClass)
                    .equalTo("id", id)
                    .findFirst();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            realm.close();
        }
        return data;
    }

    /**
     * Save a list of data to database
     *
     * @param data the new data
     */
    public void save(@NonNull List<MODEL> data) {
        // @NonNull is only a hint, so null can still reach here at runtime. Null and empty lists
        // write nothing.
        if (data == null || data.isEmpty())
            return;
        try (Realm realm = openRealm()) {
            // Inserts new objects and overwrites stored ones with the same primary key, so the
            // model must declare one. The transaction is cancelled if copying throws, and the
            // Realm is closed when the block ends.
            realm.executeTransaction(r -> saveList(data, r));
        }
    }

    /**
     * Copies the given objects into the realm, updating existing ones.
     *
     * @param data  data objects
     * @param realm the realm instance.
     */
    private static void saveList(@NonNull List data, Realm realm) {
        realm.copyToRealmOrUpdate(data);
    }

    /**
     * Save a data to database
     *
     * @param data the new data
     */
    public void save(@NonNull MODEL data) {
        if (data == null) {
            return;
        }

        try (Realm realm = openRealm()) {
            realm.executeTransaction(r -> saveObject(data, r));
        }
    }

    /**
     * Copies the given object into the realm, updating an existing one.
     *
     * @param data the data object.
     * @param realm the realm instance.
     */
    private static void saveObject(@NonNull RealmObject data, Realm realm) {
        realm.copyToRealmOrUpdate(data);
    }

    /**
     * Delete all data
     */
    public void deleteAll() {
        try (Realm realm = openRealm()) {
            realm.executeTransaction(this::deleteAllRecords);
        }
    }

    /**
     * Removes every record of the model class.
     *
     * @param realm the realm instance.
     */
    private void deleteAllRecords(Realm realm) {
        RealmResults results = realm.where(modelClass).findAll();
        if (!results.isEmpty()) {
            results.deleteAllFromRealm();
        }
    }

    /**
     * Delete object from realm database. The objects are not removed, but only marked as isDeleted.
     * They will be removed with deleteAllMarkedAsDeleted method.
     *
     * @param lastUpdate the lastLocalUpdate value of the objects that are kept
     */
    public void deleteAllNotUpdated(long lastUpdate) {
        Log.d(TAG, "deleteAllNotUpdated ***********");
        try (Realm realm = openRealm()) {
            // The transaction runs later on a background thread with its own Realm, so the marks
            // may not be applied when this returns. A deleteAllMarkedAsDeleted call made right
            // after may not see them.
            realm.executeTransactionAsync(r -> markNotUpdatedAsDeleted(lastUpdate, r));
        }
    }

    /**
     * Marks as deleted every record whose lastLocalUpdate differs from the given value.
     *
     * @param lastUpdate the lastLocalUpdate value of the objects that are kept.
     * @param realm the realm instance.
     */
    private void markNotUpdatedAsDeleted(long lastUpdate, Realm realm) {
        // Any value other than the given one counts. With lastUpdate 1700, records stamped 1600 or
        // 0 are marked, and records stamped 1700 are kept.
        RealmResults results = realm.where(modelClass)
                .notEqualTo("lastLocalUpdate", lastUpdate)
                .findAll();
        if (!results.isEmpty()) {
            results.setBoolean("isDeleted", true);
        }
    }

    /**
     * Delete object from realm database that were marked as isDeleted.
     */
    public void deleteAllMarkedAsDeleted() {
        try (Realm realm = openRealm()) {
            realm.executeTransaction(this::deleteMarkedAsDeleted);
        }
    }

    /**
     * Removes every record marked as deleted.
     *
     * @param realm the realm instance.
     */
    private void deleteMarkedAsDeleted(Realm realm) {
        // This is the second phase of the mark-then-delete flow started by deleteAllNotUpdated.
        RealmResults results = realm.where(modelClass).equalTo("isDeleted", true).findAll();
        if (!results.isEmpty()) {
            results.deleteAllFromRealm();
        }
    }

    /**
     * @return the Realm.
     */
    Realm openRealm() {
        // Each call hands out a Realm instance that the caller must close. It is bound to the
        // calling thread.
        return Realm.getDefaultInstance();
    }
}
