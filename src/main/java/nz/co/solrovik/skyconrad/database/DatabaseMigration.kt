/*
 * Upgrades the stored Realm schema step by step to DATABASE_VERSION. migrate() runs the version-1
 * step only for databases at version 1, then the version-2 step for any database at version 2 or
 * below, so a version-1 database passes through both in order. The version-1 step creates the
 * Bookmark and Event tables when absent and adds deletion flags; the version-2 step adds a sync
 * flag to Bookmark.
 */
package nz.co.solrovik.skyconrad.database

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration
import io.realm.RealmSchema
import timber.log.Timber

class DatabaseMigration : RealmMigration {

    companion object {
        const val DATABASE_VERSION = 3
    }

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema = realm.getSchema()

        // Both checks run in one call: from version 1, the Bookmark table created here is the one
        // migrateVersion2 then extends with isSynced.
        if (oldVersion == 1L) {
            migrateVersion1(schema)
        }

        if (oldVersion <= 2L) {
            migrateVersion2(schema)
        }
    }

    private fun migrateVersion1(schema: RealmSchema) {
        createBookmarkTable(schema)
        // Tables are created before the isDeleted additions below, so a freshly created Event
        // table also receives isDeleted; Bookmark already defines it at creation.
        createEventTable(schema)

        // Add isDeleted to Content and SubContent
        schema.get("Content")?.apply {
            addField("isDeleted", Boolean::class.java)
            // The hasField guards add isDownloadable and manifestUrl only when an older schema
            // lacks them.
            if (!hasField("isDownloadable")) {
                addField("isDownloadable", Boolean::class.java)
            }
            if (!hasField("manifestUrl")) {
                addField("manifestUrl", String::class.java)
            }
        }
        schema.get("SubContent")?.apply {
            addField("isDeleted", Boolean::class.java)
            if (!hasField("isDownloadable")) {
                addField("isDownloadable", Boolean::class.java)
            }
            if (!hasField("manifestUrl")) {
                addField("manifestUrl", String::class.java)
            }
        }

        // Add isDeleted to Event
        schema.get("Event")?.apply {
            addField("isDeleted", Boolean::class.java)
        }

        // Add isDeleted to FeaturedContent
        schema.get("FeaturedContent")?.apply {
            addField("isDeleted", Boolean::class.java)
        }

        // Add isDeleted to HomeFeedDetail
        schema.get("HomeFeedDetail")?.apply {
            addField("isDeleted", Boolean::class.java)
        }
    }

    private fun migrateVersion2(schema: RealmSchema) {
        Timber.d("migrateFromVersion2")
        // Add bookmarkSync flag
        schema.get("Bookmark")?.apply {
            // REQUIRED makes the field non-nullable, and the transform marks every bookmark
            // already stored as synced so existing rows are not treated as pending.
            addField("isSynced", Boolean::class.java, FieldAttribute.REQUIRED)
                    ?.transform { it.set("isSynced", true) }
        }
    }

    private fun createEventTable(schema: RealmSchema) {
        if (schema.get("Event") == null) {
            // Inside run, this is the StringWrapper schema, used as the element type of the
            // realmGenres list.
            schema.get("StringWrapper").run {
                schema.createWithPrimaryKeyField("Event", "id", String::class.java)
                        .addField("channelNumber", String::class.java)
                        .addField("start", Int::class.java)
                        .addField("end", Int::class.java)
                        .addField("title", String::class.java)
                        .addField("synopsis", String::class.java)
                        .addField("rating", String::class.java)
                        .addField("seriesId", String::class.java)
                        .addRealmListField("realmGenres", this)
                        .addField("lastLocalUpdate", Int::class.java)
            }
        }
    }

    private fun createBookmarkTable(schema: RealmSchema) {
        if (schema.get("Bookmark") == null) {
            schema.createWithPrimaryKeyField("Bookmark", "contentId", String::class.java)
                    .addField("seasonId", String::class.java)
                    .addField("updatedTimestamp", Long::class.java)
                    .addField("addedTimestamp", Long::class.java)
                    .addField("time", Long::class.java)
                    .addField("duration", Long::class.java)
                    .addField("isDeleted", Boolean::class.java)
        }
    }

}
