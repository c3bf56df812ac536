package unnamed;

import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * The key managers of a client key store, each X509 one wrapped in KeyManagerWrapper.
 */
class KeyManagers {
    private final KeyStore store;
    private final String password;

    KeyManagers(KeyStore store, String password) {
        this.store = store;
        this.password = password;
    }

    KeyManager[] getKeyManagers() throws Exception {
        char[] pw = password == null ? null : password.toCharArray();
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, pw);
        KeyManager[] managers = factory.getKeyManagers();
        for (int i = 0; i < managers.length; i++) {
            if (managers[i] instanceof X509KeyManager) {
                managers[i] = new KeyManagerWrapper((X509KeyManager) managers[i], store, pw);
            }
        }
        return managers;
    }
}
