// Stand-in for the Virtuoso download SDK's DRM scheme ids.
package com.briridor.virtuososdk.client.drm;

import java.util.UUID;

public final class UUIDS {
    private UUIDS() {
    }

    public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
}
