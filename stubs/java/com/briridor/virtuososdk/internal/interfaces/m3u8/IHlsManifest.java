// Stand-in for the Virtuoso download SDK's engine type IHlsManifest: a parsed media playlist.
package com.briridor.virtuososdk.internal.interfaces.m3u8;

import com.briridor.virtuososdk.hlsm3u8.impl.Element;

import java.net.URL;
import java.util.List;

public interface IHlsManifest {
    List<Element> getElements();

    String getRawManifest();

    int getTargetDuration();

    URL getUrl();

    String getVersion();

    /** The kind of playlist: 2 video, 3 audio, 4 subtitles, 5 closed captions. */
    int getType();

    /** Subfolder of the rendition's segments; empty for the main playlist. */
    String getSequence();

    Object getPayload();
}
