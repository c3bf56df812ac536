// Stand-in for the Virtuoso download SDK's client type IDrmInitData: DRM init data per scheme.
package com.briridor.virtuososdk.client.drm;

import java.util.UUID;

public interface IDrmInitData {
    SchemeInitData get(UUID schemeUuid);

    final class SchemeInitData {
        public final String mimeType;
        public final byte[] data;

        public SchemeInitData(String mimeType, byte[] data) {
            this.mimeType = mimeType;
            this.data = data;
        }
    }
}
