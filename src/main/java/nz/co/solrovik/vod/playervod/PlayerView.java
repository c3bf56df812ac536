/*
 * Callback for a concurrency check: success with the result and media, or an error message.
 */
package nz.co.solrovik.vod.playervod;

import nz.co.solrovik.skyconrad.network.response.concurrency.ConcurrencyResult;

public interface PlayerView {
    void onSuccess(ConcurrencyResult ConcurrencyResult, Media media);

    void onError(String s);
}
