// Stand-in for the Virtuoso download SDK's engine type HssManifestParser: the callbacks of the
// smooth streaming manifest parser.
package com.briridor.virtuososdk.internal.interfaces.hss;

public interface HssManifestParser {
    interface HSSManifestParserObserver {
        void onError(int code, String message);

        void onManifestParseComplete(IHssManifest manifest);
    }
}
