/*
 * Keeps a client key store and a trust store as files named client and trust in one directory,
 * reloads them when those files change on disk, and builds TLS socket factories from them. The
 * constructor loads both stores and starts a FileObserver on the directory. Its callback and the
 * public methods that touch the stores synchronize on the manager. Each save sets a pending flag
 * so that the observer skips reloading the file the manager itself just wrote. importStore copies
 * entries from a PKCS12 stream into the client store and writes it back. createSocketFactory uses
 * the stores when the trust store has entries and the platform defaults otherwise.
 */
package unnamed;

import android.os.Build;
import android.os.FileObserver;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.virtuoso.net.security.VirtuosoTls2SocketFactory;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.SecretKey;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Handles establishing a keystore, allowing mutation thereof and
 * creation/re-creation of SSL connection factories.
 */
public class KeyStoreManager {
    /**
     * Either empty or ending in a slash, so fileName can append the file name directly.
     */
    private final String directory;
    private final String authority;
    /**
     * Each flag is set by saveStore just before it writes that file, and cleared by the observer
     * on the next CLOSE_WRITE or DELETE for that file, so one self-caused event is skipped instead
     * of triggering a reload; both are read and written under the manager's lock.
     */
    private boolean clientPending = false;
    private boolean trustPending = false;
    /**
     * Loaded in the constructor and replaced whole by the observer; both stores stay null when the
     * root directory is empty.
     */
    private KeyStore clientStore;
    private KeyStore trustStore;
    private FileObserver observer = null;
    /**
     * Created lazily by getTrustManagerFactory from the platform's default trust store.
     */
    private TrustManagerFactory trustManagerFactory = null;

    private KeyStoreManager(String root, String auth, boolean trust)
            throws KeyStoreException {
        // The authority is the source of the client store password, so a null or empty one is
        // rejected before anything is loaded.
        if (TextUtils.isEmpty(auth)) {
            throw new IllegalArgumentException("Invalid authority");
        }
        authority = auth;

        // With no directory, nothing is loaded or watched.
        if (TextUtils.isEmpty(root)) {
            CnCLogger.Log.w("Invalid root directory");
            directory = "";
        } else {
            // Adds a slash only when it is missing, so "/data/ks" and "/data/ks/" both become
            // "/data/ks/".
            directory = root + (root.endsWith("/") ? "" : "/");

            clientStore = loadStore(false);
            trustStore = loadStore(true);

            // Watches for deletion of the directory itself, deletion of files inside it, and files
            // opened for writing being closed.
            observer = new FileObserver(directory,
                    FileObserver.DELETE_SELF | FileObserver.DELETE | FileObserver.CLOSE_WRITE) {
                @Override
                public void onEvent(int event, String path) {
                  // Locks the manager so that reloads cannot interleave with the synchronized
                  // methods that read or write the stores.
                  synchronized (KeyStoreManager.this) {
                    // When the directory itself is deleted, both stores are reloaded; with the
                    // files gone, loadStore gives empty stores.
                    if (event == FileObserver.DELETE_SELF) {
                        try {
                            clientStore = loadStore(false);
                            trustStore = loadStore(true);
                        } catch (KeyStoreException kse) {
                            CnCLogger.Log.e("problem reloading KeyStore", kse);
                        }
                    } else if (event == FileObserver.CLOSE_WRITE || event == FileObserver.DELETE) {
                        CnCLogger.Log.d("Handling keystore observer event");
                        boolean shouldLoad = false;
                        boolean isTrust = false;
                        // Paths are matched by suffix, so any name ending in trust or client
                        // counts; events for other files change nothing.
                        if (path.endsWith("trust")) {
                            isTrust = true;
                            // A set flag marks the event as coming from this manager's own save,
                            // so it is consumed once and the in-memory store, already current, is
                            // kept.
                            if (trustPending) {
                                trustPending = false;
                            } else {
                                shouldLoad = true;
                            }
                        } else if (path.endsWith("client")) {
                            if (clientPending) {
                                clientPending = false;
                            } else {
                                shouldLoad = true;
                            }
                        }
                        if (shouldLoad) {
                            try {
                                if (isTrust) {
                                    // loadStore returns null on some read failures, so the field
                                    // can become null after a failed reload.
                                    trustStore = loadStore(true);
                                } else {
                                    clientStore = loadStore(false);
                                }
                            } catch (KeyStoreException kse) {
                                CnCLogger.Log.e("problem reloading KeyStore", kse);
                            }
                        }
                    }
                  }
                }
            };
            // Watching starts only after both stores are loaded, so no callback runs before the
            // first load.
            observer.startWatching();
        }
    }

    public static KeyStoreManager forTrust(String directory, String authority)
            throws KeyStoreException {
        return new KeyStoreManager(directory, authority, true);
    }

    public static KeyStoreManager forClient(String directory, String authority)
            throws KeyStoreException {
        return new KeyStoreManager(directory, authority, false);
    }

    /**
     * Built once from the platform's default trust store and then reused. If getInstance throws,
     * the field stays null and the next call tries again.
     */
    public TrustManagerFactory getTrustManagerFactory() {
        if (trustManagerFactory == null) {
            try {
                trustManagerFactory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
            } catch (NoSuchAlgorithmException nsa) {
            } catch (KeyStoreException kse) {
            }
        }
        return trustManagerFactory;
    }

    public synchronized void importStore(InputStream input, String password)
            throws CertificateException, KeyStoreException,
            UnrecoverableKeyException, NoSuchAlgorithmException, IOException {
        // A null password is treated as empty; the same characters open the stream and decrypt its
        // key entries in copyEntries.
        char[] pw = (password == null) ? new char[0] : password.toCharArray();
        // readStore always reads PKCS12 and closes the stream. It returns null on algorithm or I/O
        // errors, which is turned into an IOException here.
        KeyStore src = readStore(input, pw);
        if (src == null) throw new IOException("unable to read key store");
        // Imported entries always land in the client store, which is then written to the client
        // file.
        copyEntries(src, pw, false);
    }

    public synchronized KeyStore.Entry getEntry(String name, boolean trust)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        KeyStore store = trust ? trustStore : clientStore;
        KeyStore.Entry result = null;
        // Only aliases that are present are read, so a missing name gives null rather than an
        // exception.
        if (store.containsAlias(name)) {
            // Key entries are read with the store's own password: the MD5 hex of authority for
            // client, null for trust. Trusted certificate entries are read with no protection.
            result = store.getEntry(name,
                    store.entryInstanceOf(name, KeyStore.TrustedCertificateEntry.class)
                    ? null : new KeyStore.PasswordProtection(passwordChars(trust)));
        }
        return result;
    }

    public synchronized boolean containsAlias(String name, boolean trust)
            throws KeyStoreException {
        return (trust ? trustStore : clientStore).containsAlias(name);
    }

    public synchronized Date getCreationDate(String name, boolean trust)
            throws KeyStoreException {
        return (trust ? trustStore : clientStore).getCreationDate(name);
    }

    /**
     * The deletion is saved at once. Algorithm and certificate failures while saving are only
     * logged and leave the in-memory deletion in place, while I/O failures reach the caller.
     */
    public synchronized void removeEntry(String name) throws KeyStoreException, IOException {
        clientStore.deleteEntry(name);
        try {
            saveStore(clientStore, false);
        } catch (NoSuchAlgorithmException nsa) { CnCLogger.Log.e("Alg Issue in removing entry", nsa);
        } catch (CertificateException ce) { CnCLogger.Log.e("Cert Issue in removing entry", ce); }
    }

    public synchronized SSLSocketFactory createSocketFactory()
        throws NoSuchAlgorithmException, KeyManagementException,
               KeyStoreException, UnrecoverableKeyException, IOException {
        SSLSocketFactory result = null;

        // A trust store with at least one entry gives a context built from both stores, with the
        // MD5 hex of the authority as the client key password. An empty trust store falls back to
        // the platform trust managers and key managers built with no key store.
        if (trustStore.size() > 0) {
            result = (new TlsContext(clientStore, passwordFor(false), trustStore))
                .getSocketFactory();
        } else {
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            KeyManagerFactory kmFactory = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
            kmFactory.init(null, null);
            TrustManagerFactory tmFactory = getTrustManagerFactory();
            context.init(kmFactory.getKeyManagers(), tmFactory.getTrustManagers(),
                    new SecureRandom());
            // This context also becomes the process-wide default SSLContext, so later
            // SSLContext.getDefault callers receive it.
            SSLContext.setDefault(context);
            // On API levels 16 to 21 the factory is wrapped by the imported socket factory wrapper
            // class; other levels use the context's factory directly.
            result = (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 22) ? new VirtuosoTls2SocketFactory(context.getSocketFactory())
                    : context.getSocketFactory();
        }
        return result;
    }

    /**
     * A missing file yields an empty store of the default type. Read errors are logged; an I/O
     * error keeps the current store or gives an empty one, and other errors give null. Only
     * KeyStoreException propagates.
     */
    private KeyStore loadStore(boolean trust) throws KeyStoreException {
        File inFile = fileFor(trust);
        KeyStore result = null;

        FileInputStream fin = null;
        try {
            // A missing file leaves fin null, and loading from a null stream gives an empty store
            // of the default type.
            if (inFile != null) fin = (inFile.exists()) ?
                    new FileInputStream(inFile) : null;
            result = readStoreFor(fin, trust);
        } catch (NoSuchAlgorithmException nsa) {
            CnCLogger.Log.e("alg problem loading", nsa);
        } catch (CertificateException ce) {
            CnCLogger.Log.e("ce problem loading", ce);
        } catch (FileNotFoundException fnf) {
            CnCLogger.Log.e("fnf problem loading", fnf);
        } catch (IOException io) {
            CnCLogger.Log.e("io problem loading", io);
            try {
                // Any exception from checkStore or the empty-store load here is swallowed and
                // leaves result null.
                KeyStore toTest = trust ? trustStore : clientStore;
                checkStore(toTest, passwordChars(trust));
                result = (toTest != null) ? toTest : readStoreFor(null, trust);
            } catch (Exception e) {
                // it's really bad here!
            }
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException io) {
                    CnCLogger.Log.e("problem closing fin", io);
                }
            }
        }

        return result;
    }

    /**
     * Copies private-key, secret-key and trusted-certificate entries. Keys are read with the import
     * password and stored under the target's password, trusted certificates carry no password,
     * and a matching alias is overwritten.
     */
    private void copyEntries(KeyStore source, char[] password, boolean trust)
            throws UnrecoverableKeyException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException,
            IOException {
        // Only importStore calls this, always with trust false, so the target is the client store.
        KeyStore target = (trust) ? trustStore : clientStore;

        if (source != null) {
            for (Enumeration<String> aliases = source.aliases();
                    aliases.hasMoreElements();) {
                String current = aliases.nextElement();
                if (source.entryInstanceOf(current, KeyStore.PrivateKeyEntry.class)) {
                    target.setKeyEntry(current,
                            source.getKey(current, password),
                            passwordChars(trust),
                            source.getCertificateChain(current));
                }
                if (source.entryInstanceOf(current, KeyStore.SecretKeyEntry.class)) {
                    CnCLogger.Log.i("secretkey = " + source.getKey(current, password).getAlgorithm());
                    target.setEntry(current,
                            new KeyStore.SecretKeyEntry((SecretKey)source.getKey(current, password)),
                            new KeyStore.PasswordProtection(passwordChars(trust)));
                }
                if (source.entryInstanceOf(current, KeyStore.TrustedCertificateEntry.class)) {
                    target.setEntry(current,
                            new KeyStore.TrustedCertificateEntry(source.getCertificate(current)),
                            null);
                }
            }
            // The target is saved once after all aliases are copied, so an exception partway
            // through leaves the earlier copies in memory only.
            saveStore(target, trust);
        } else {
            CnCLogger.Log.d("no key store provided");
        }
    }

    private void saveStore(KeyStore store, boolean trust)
            throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        File outFile = fileFor(trust);
        FileOutputStream fos = null;
        if (outFile != null) {
            try {
                // Opening with append false truncates the file, so the whole store is rewritten on
                // every save.
                fos = new FileOutputStream(outFile, false);
            } catch (FileNotFoundException fnf) {
                CnCLogger.Log.w("wait and retry - keystore file not found.");
                // try again after a delay
                try {
                    // One retry after 100 ms. If it also fails, nothing is written and an
                    // IOException reaches the caller.
                    Thread.sleep(100);
                    fos = new FileOutputStream(outFile, false);
                } catch (Exception e) {
                    CnCLogger.Log.w("wait and retry - no access to file.", e);
                    throw new IOException("no access to keystore file", e);
                }
            }
        }
        // The flag is set before writing so that the observer treats the CLOSE_WRITE caused by
        // this write as self-made and does not reload.
        if (fos != null) {
            if (trust)
                trustPending = true;
            else
                clientPending = true;
            try {
                // The trust store is written with a null password and the client store with the
                // MD5 hex of the authority.
                store.store(fos, passwordChars(trust));
            } finally {
                try {
                    fos.close();
                } catch (Exception e) {
                    CnCLogger.Log.w("issue closing fos");
                }
            }
        }
    }

    /**
     * For the client store this is the lowercase hex of the authority's MD5 digest, 32 characters
     * long; the trust store has no password.
     */
    private String passwordFor(boolean trust) {
        if (!trust) return md5Hex(authority);
        else return null;
    }

    private char[] passwordChars(boolean trust) {
        // Never null for the client store, because the constructor rejects an empty authority.
        if (!trust) return passwordFor(trust).toCharArray();
        else return null;
    }

    /**
     * Always reads PKCS12, whatever the platform default type, unlike readStoreFor, which is used
     * for the store files.
     */
    private KeyStore readStore(InputStream fin, char[] password)
            throws CertificateException, KeyStoreException {
        KeyStore result = null;

        try {
            result = openStore(fin, "PKCS12", password);
        } catch (NoSuchAlgorithmException nsa) {
            CnCLogger.Log.e("problem create alg", nsa);
        } catch (IOException io) {
            CnCLogger.Log.e("problem create io", io);
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException io) {
                    CnCLogger.Log.e("problem closing input", io);
                }
            }
        }

        return result;
    }

    /**
     * The store files use the platform's default store type, opened with this manager's password
     * for that store.
     */
    private KeyStore readStoreFor(InputStream in, boolean trust)
            throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        return openStore(in, KeyStore.getDefaultType(), passwordChars(trust));
    }

    /**
     * Closes the stream whether or not loading succeeds; a null stream makes load create an empty
     * store.
     */
    private KeyStore openStore(InputStream in, String type, char[] password)
            throws NoSuchAlgorithmException, CertificateException, IOException,
            KeyStoreException {
        KeyStore result = null;

           CnCLogger.Log.i("requested KeyStore Type is: " + type);
           CnCLogger.Log.i("Default KeyStore Type is: " + KeyStore.getDefaultType());

        try {
            result = KeyStore.getInstance(type);
            result.load(in, password);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    CnCLogger.Log.e("problem closing input on load", ioe);
                }
            }
        }

        return result;
    }

    /**
     * With directory "/data/ks/" this gives "/data/ks/trust" or "/data/ks/client"; with an empty
     * directory the names are relative.
     */
    private String fileName(boolean trust) {
        String result = directory;

        if (trust) {
            result += "trust";
        } else {
            result += "client";
        }

        return result;
    }

    private File fileFor(boolean trust) {
        return new File(fileName(trust));
    }

    /**
     * Hashes the string's bytes in the platform default charset. If MD5 is unavailable, it
     * hex-encodes the unpadded Base64 of those bytes instead, whose length then varies with the
     * input.
     */
    static String md5Hex(String toHash) {
        if (toHash == null) return null;

        byte[] digested;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(toHash.getBytes());
            digested = md.digest();
        } catch (NoSuchAlgorithmException nsa) {
            digested = Base64.encode(toHash.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
        }
        return toHex(digested);
    }

    /**
     * Each byte becomes two lowercase hex digits. For example, 0x0A masks to 10, which is below
     * 0x10 and gets a leading 0, giving "0a"; byte -1 masks to 255, giving "ff".
     */
    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            int val = b & 0xff;
            if (val < 0x10) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(val));
        }
        return sb.toString();
    }

    // currently performs no checks
    static void checkStore(KeyStore store, char[] password)
            throws KeyStoreException, UnrecoverableKeyException,
            NoSuchAlgorithmException {
    }
}
