// Stand-in for the Virtuoso download SDK's engine type HlsManifestParser: the callbacks of the HLS
// manifest parser.
package com.briridor.virtuososdk.internal.interfaces.m3u8;

import com.briridor.virtuososdk.hlsm3u8.impl.Playlist;

public interface HlsManifestParser {
    interface M3u8ParserObserver {
        void onError(int code, String message);

        void onManifestDownloadComplete(String url, String rawManifest);

        void onManifestParseComplete(IHlsManifest manifest);

        void onPlaylistParseComplete(IHlsMediaInfo[] media, IHlsPlaylistInfo[] playlists, Playlist playlist);
    }
}
