/*
 * Builds the trust managers for a TLS context from the platform default trust managers, wrapping
 * each X509 one in DelegatingTrustManager. The wrapper's fallback is the first X509 manager backed
 * by the given trust store, so a chain the system trust rejects is still accepted when that store
 * trusts it.
 */
package unnamed;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class TrustManagers {
    private final TrustManager[] trustManagers;

    public TrustManagers(KeyStore trustStore)
            throws NoSuchAlgorithmException, KeyStoreException {
        // get the default as a sort of prototype
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore)null);
        TrustManager[] tms = tmf.getTrustManagers();
        X509TrustManager base = null;
        int tmNum = tms.length;
        // An empty default list is reported as a missing algorithm, and nothing is built.
        if (tmNum == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }

        // get the trust manager backed by the given trust store
        if (trustStore != null) {
            // Without a trust store, or when the store yields no X509 manager, base stays null and
            // each wrapper simply rethrows the default manager's rejection.
            TrustManagerFactory dtmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            dtmf.init(trustStore);
            TrustManager[] dtms = dtmf.getTrustManagers();
            int dtmNum = dtms.length;
            // Only the first X509 manager from the store becomes the fallback.
            for (int dtmPos = 0; dtmPos < dtmNum; dtmPos++) {
                if (dtms[dtmPos] instanceof X509TrustManager) {
                    base = (X509TrustManager)dtms[dtmPos];
                    break;
                }
            }
        }

        // wrap each X509TrustManager with the store-backed fallback
        trustManagers = new TrustManager[tmNum];
        for (int tmPos = 0; tmPos < tmNum; tmPos++) {
            TrustManager current = tms[tmPos];
            // Managers that are not X509 are kept unwrapped at the same index, so the array keeps
            // the default order and length.
            if (current instanceof X509TrustManager) {
                current = new DelegatingTrustManager((X509TrustManager)current, base);
            }
            trustManagers[tmPos] = current;
        }
    }

    /**
     * Returns the internal array itself, so a caller who changes it also changes the managers held
     * by this instance.
     */
    public final TrustManager[] getTrustManagers() {
        return trustManagers;
    }
}
