/*
 * Combines two X509 trust managers so that a chain the primary rejects is checked again by an
 * optional fallback. Both check methods try the primary first. Only when the primary throws
 * CertificateException do they rethrow it (no fallback) or defer to the fallback, whose own
 * exception then replaces the primary's. Accepted issuers are the concatenation of both lists,
 * fallback entries first.
 */
package unnamed;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class DelegatingTrustManager implements X509TrustManager {
    private final X509TrustManager primary;
    private final X509TrustManager fallback;

    public DelegatingTrustManager(X509TrustManager primary, X509TrustManager fallback)
            throws NoSuchAlgorithmException, KeyStoreException {
        this.primary = primary;
        this.fallback = fallback;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        try {
            primary.checkClientTrusted(chain, authType);
        } catch (CertificateException primException) {
            // A chain the primary accepts is never passed to the fallback; the fallback is
            // consulted only after a rejection.
            if (fallback == null) throw primException;
            else fallback.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        try {
            primary.checkServerTrusted(chain, authType);
        } catch (CertificateException primException) {
            if (fallback == null) {
                throw primException;
            } else {
                fallback.checkServerTrusted(chain, authType);
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // With no fallback, the primary's array is returned as is, including when it is null.
        X509Certificate[] priResult = primary.getAcceptedIssuers(),
            fbResult = null,
            result = priResult;

        if (fallback != null) {
            int reqLength = 0,
                resPos;

            fbResult = fallback.getAcceptedIssuers();

            if (fbResult != null) {
                reqLength += fbResult.length;
            }
            if (priResult != null) {
                reqLength += priResult.length;
            }
            // When both arrays are null or empty, result stays as the primary's array. For
            // example, a primary of 3 and a fallback of 2 give a new array of 5, with the
            // fallback's 2 at indexes 0 to 1 and the primary's 3 at indexes 2 to 4.
            if (reqLength > 0) {
                result = new X509Certificate[reqLength];
                resPos = 0;
                if (fbResult != null) {
                    for (int fbPos = 0; fbPos < fbResult.length; fbPos++) {
                        result[resPos++] = fbResult[fbPos];
                    }
                }
                if (priResult != null) {
                    for (int priPos = 0; priPos < priResult.length; priPos++) {
                        result[resPos++] = priResult[priPos];
                    }
                }
            }
        }

        return result;
    }
}
