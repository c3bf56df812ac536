// Stand-in for the Virtuoso download SDK's class Common: shared constants, the licence result
// type and the Base64 object serialization used for stored permissions.
package com.briridor.virtuososdk;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class Common {
    private Common() {
    }

    /** Action of the intent that binds to or starts VirtuosoService. */
    public static final String START_VIRTUOSO_SERVICE = "virtuoso.intent.action.START_VIRTUOSO_SERVICE";

    /** Result of a licence verification; error 0 is a valid licence. */
    public static final class LicenseError {
        public static final int NONE = 0;
        public static final int NO_KEYS = 1;
        public static final int NO_LICENSE = 2;

        private final int error;

        public LicenseError(int error) {
            this.error = error;
        }

        public int getError() {
            return error;
        }

        @Override
        public String toString() {
            switch (error) {
                case NONE: return "LicenseError[none]";
                case NO_KEYS: return "LicenseError[no SDK keys registered]";
                default: return "LicenseError[no licence issued for the SDK keys]";
            }
        }
    }

    public static final class Base64Serialization {
        private Base64Serialization() {
        }

        public static String serialize(Object o) {
            if (o == null) {
                return null;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(o);
                out.close();
                return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            } catch (Exception e) {
                return null;
            }
        }

        public static Object deserialize(String s) {
            if (TextUtils.isEmpty(s)) {
                return null;
            }
            try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(s, Base64.NO_WRAP)));
                return in.readObject();
            } catch (Exception e) {
                return null;
            }
        }
    }
}
