// Stand-in for the Virtuoso download SDK's engine type IHlsPlaylistInfo: a variant of a master
// playlist.
package com.briridor.virtuososdk.internal.interfaces.m3u8;

import java.net.URI;

public interface IHlsPlaylistInfo {
    int getProgramId();

    int getBandWidth();

    String getCodecs();

    URI getURI();

    String getLine();

    String getSubtitleGroup();

    String getAudioGroup();

    String getResolution();
}
