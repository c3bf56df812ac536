// Stand-in for the Virtuoso download SDK's provider contract FileSegment: the segment table's URI
// and the names of the segment types.
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;

public final class FileSegment {
    private FileSegment() {
    }

    public static final class SegmentColumns {
        private SegmentColumns() {
        }

        public static Uri CONTENT_URI(String authority) {
            return Uri.parse("content://" + authority + "/segment");
        }
    }

    public static final class FileSegmentTypes {
        private FileSegmentTypes() {
        }

        public static String SegmentTypeToString(int type) {
            switch (type) {
                case 1: return "manifest";
                case 2: return "video";
                case 3: return "audio";
                case 4: return "subtitles";
                case 5: return "closed captions";
                case 6: return "init";
                case 7: return "license";
                default: return "unknown(" + type + ")";
            }
        }
    }
}
