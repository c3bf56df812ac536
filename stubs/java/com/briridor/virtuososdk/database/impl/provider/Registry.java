// Stand-in for the Virtuoso download SDK's provider contract Registry: the name/value table that
// holds the SDK's registry, settings and backplane settings.
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;

public final class Registry {
    private Registry() {
    }

    public static final class RegistryColumns {
        private RegistryColumns() {
        }

        public static Uri CONTENT_URI(String authority) {
            return Uri.parse("content://" + authority + "/registry");
        }
    }
}
