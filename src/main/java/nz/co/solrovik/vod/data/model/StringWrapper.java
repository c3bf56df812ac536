package nz.co.solrovik.vod.data.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * One name (a star, a director or a genre) in a Realm list. Realm cannot store lists of plain
 * strings, so each name is wrapped. It has no primary key: every save adds new rows.
 */
@RealmClass
public class StringWrapper extends RealmObject {

    private String name;
    /**
     * The sync stamp of the object that holds this name.
     */
    private long lastLocalUpdate;

    /**
     * Realm needs a no-argument constructor to build instances.
     */
    public StringWrapper() {
    }

    public StringWrapper(String name, long lastLocalUpdate) {
        this.name = name;
        this.lastLocalUpdate = lastLocalUpdate;
    }

    public String getName() {
        return name;
    }
}
