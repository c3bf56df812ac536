// Stand-in for the Virtuoso download SDK's FileManager: here only the record of a deleted item.
package com.briridor.virtuososdk.manager;

public final class FileManager {
    private FileManager() {
    }

    /** What was deleted: the asset's uuid and the folder its files were in. */
    public static final class FileDeletionObject {
        public final String uuid;
        public final String path;

        public FileDeletionObject(String uuid, String path) {
            this.uuid = uuid;
            this.path = path;
        }
    }
}
