/*
 * Builds one TLS SSLContext at construction from an optional key store with its password and an
 * optional trust store, then hands out that context's socket factory. Key managers come from
 * KeyManagers and trust managers from TrustManagers. Any failure while building is logged and
 * rethrown as an IOException carrying only the original message.
 */
package unnamed;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Supports creation of an SSLContext from a client key store and a trust store.
 */
class TlsContext {
    private SSLContext sslContext = null;
    private KeyStore keyStore = null;
    private String keystorePassword = null;
    private KeyStore trustStore = null;

    /**
     * Starts a simple SSLContext.
     */
    public TlsContext() throws IOException {
        // No stores are set, so both helpers receive null.
        sslContext = createContext();
    }

    /**
     * Starts this context with the given keystore and trustStore
     */
    public TlsContext(KeyStore keys, String password, KeyStore trust)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException, IOException {
        keyStore = keys;
        keystorePassword = password;
        trustStore = trust;
        sslContext = createContext();
    }

    /**
     * @return the secure socket factory provided by this context.
     */
    SSLSocketFactory getSocketFactory() {
        return sslContext.getSocketFactory();
    }

    /**
     * Create a new context.
     */
    private SSLContext createContext() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the provider pick its default source of randomness.
            context.init(
                    new KeyManagers(keyStore, keystorePassword).getKeyManagers(),
                    new TrustManagers(trustStore).getTrustManagers(),
                    null);
            return context;
        } catch (Exception e) {
            // The rethrown IOException keeps the message but not the cause or type of the original
            // exception, which is only logged.
            CnCLogger.Log.d("This exception was caught and handled.  Throwing new IOException.", e);
            throw new IOException(e.getMessage());        
        }
    }

    @Override
    public boolean equals(Object other) {
        // Every TlsContext equals every other, whatever stores it holds, and hashCode is a class
        // constant to match.
        return (other != null && other.getClass().equals(TlsContext.class));
    }

    @Override
    public int hashCode() {
        return TlsContext.class.hashCode();
    }
}
