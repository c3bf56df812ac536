// Stand-in for the Virtuoso download SDK's engine type MpdManifestParser: the callbacks of the
// DASH manifest parser.
package com.briridor.virtuososdk.internal.interfaces.mpd;

import com.briridor.dash.mpd.VirtuosoMediaPresentationDescription;

public interface MpdManifestParser {
    interface MPDManifestParserObserver {
        void onError(int code, String message);

        void onManifestParseComplete(VirtuosoMediaPresentationDescription mpd);
    }
}
