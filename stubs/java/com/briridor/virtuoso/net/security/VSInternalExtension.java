// Stand-in for the Virtuoso download SDK's VSInternalExtension: the TLS socket factory for
// downloads, from the client and trust key stores kept (by this repository's KeyStoreManager)
// in the SDK's key store folder.
package com.briridor.virtuoso.net.security;

import android.text.TextUtils;

import com.briridor.virtuososdk.utility.CommonUtil;

import java.security.KeyStoreException;

import javax.net.ssl.SSLSocketFactory;

import unnamed.KeyStoreManager;

public class VSInternalExtension {
    private final KeyStoreManager keyStores;

    public VSInternalExtension(String keystoreDir, String authority) throws KeyStoreException {
        String dir = keystoreDir;
        if (TextUtils.isEmpty(dir)) {
            dir = CommonUtil.Directory.getRoot(CommonUtil.getApplicationContext()) + "/keystore";
            new java.io.File(dir).mkdirs();
        }
        keyStores = KeyStoreManager.forClient(dir, authority);
    }

    public SSLSocketFactory getSSLSocketFactory() throws Exception {
        return keyStores.createSocketFactory();
    }
}
