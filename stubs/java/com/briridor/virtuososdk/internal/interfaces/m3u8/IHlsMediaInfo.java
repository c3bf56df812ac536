// Stand-in for the Virtuoso download SDK's engine type IHlsMediaInfo: an #EXT-X-MEDIA rendition.
package com.briridor.virtuososdk.internal.interfaces.m3u8;

import java.net.URI;

public interface IHlsMediaInfo {
    URI getURI();

    String getType();

    String getGroupID();

    String getName();

    String getAutoselect();

    String getDefault();

    String getLanguage();

    int getManifestType();

    String getLineWithUriTag();

    String getSubFolder();
}
