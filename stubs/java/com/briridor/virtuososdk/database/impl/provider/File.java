// Stand-in for the Virtuoso download SDK's provider contract File: the asset table's URI.
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;

public final class File {
    private File() {
    }

    public static final class FileColumns {
        private FileColumns() {
        }

        public static Uri CONTENT_URI(String authority) {
            return Uri.parse("content://" + authority + "/content");
        }
    }
}
