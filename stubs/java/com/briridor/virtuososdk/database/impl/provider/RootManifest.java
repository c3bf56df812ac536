// Stand-in for the Virtuoso download SDK's provider contract RootManifest: the table of master
// playlist lines kept per asset.
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;

public final class RootManifest {
    private RootManifest() {
    }

    public static final class RootManifestColumns {
        private RootManifestColumns() {
        }

        public static Uri CONTENT_URI(String authority) {
            return Uri.parse("content://" + authority + "/root_manifest");
        }
    }
}
