/*
 * Wraps an X509KeyManager and passes each of the six key-manager queries straight to it with the
 * same arguments, returning its result untouched. Alias choice, certificate chains and private
 * keys therefore behave exactly as the delegate's, wherever this wrapper type is used in its
 * place.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

class KeyManagerWrapper implements X509KeyManager {
    /**
     * Receives every call; the wrapper holds no other state and adds no checks of its own.
     */
    private final X509KeyManager delegate;

    public KeyManagerWrapper(X509KeyManager delegate, KeyStore store, char[] password)
            throws NoSuchAlgorithmException, CertificateException, IOException {
        this.delegate = delegate;
    }

    /**
     * Whatever the delegate returns, including null when it has no matching key, reaches the TLS
     * layer unchanged.
     */
    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return this.delegate.chooseClientAlias(keyType, issuers, socket);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return this.delegate.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return this.delegate.getCertificateChain(alias);
    }

    @Override
    public String[] getClientAliases(String keyType,  Principal[] issuers) {
        return this.delegate.getClientAliases(keyType, issuers);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return this.delegate.getPrivateKey(alias);
    }

    @Override
    public String[] getServerAliases(String keyType,  Principal[] issuers) {
        return this.delegate.getServerAliases(keyType, issuers);
    }

}
