/*
 * Stand-in for Android's "AndroidKeyStore" (the device's key store hardware), which a JVM lacks:
 * a java.security.Provider of that name whose KeyStore holds keys in memory for the life of the
 * process. install() also gives the JCA PKCS12 as Android's platform reads it: BouncyCastle's, where
 * getEntry with no protection hands out a private key entry and setEntry stores one with no
 * password (the JDK's KeyStoreSpi refuses both).
 */
package keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;

/**
 * Keys sit in one static map shared by every KeyStore of this provider, and no certificates are
 * kept.
 */
public final class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, Key> keys = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for Android's key store");
        put("KeyStore.AndroidKeyStore", Spi.class.getName());
    }

    /** Sets up the JCA as Android's platform does before an app runs. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null)
            Security.addProvider(new AndroidKeyStoreProvider());
        if (Security.getProvider("AndroidPlatformKeyStores") == null) {
            Provider platform = new Provider("AndroidPlatformKeyStores", "1.0", "PKCS12 as on Android") {
            };
            platform.put("KeyStore.PKCS12", Pkcs12.class.getName());
            Security.insertProviderAt(platform, 2);
        }
    }

    /** BouncyCastle's PKCS12 (as on Android), with libcore's getEntry and setEntry for no password. */
    public static final class Pkcs12 extends PKCS12KeyStoreSpi.BCPKCS12KeyStore {
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection)
                throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
            if (protection == null && engineIsKeyEntry(alias))
                return new KeyStore.PrivateKeyEntry((PrivateKey) engineGetKey(alias, null), engineGetCertificateChain(alias));
            return super.engineGetEntry(alias, protection);
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection)
                throws KeyStoreException {
            if (entry instanceof KeyStore.PrivateKeyEntry && (protection == null || ((KeyStore.PasswordProtection) protection).getPassword() == null))
                engineSetKeyEntry(alias, ((KeyStore.PrivateKeyEntry) entry).getPrivateKey(), null, ((KeyStore.PrivateKeyEntry) entry).getCertificateChain());
            else
                super.engineSetEntry(alias, entry, protection);
        }
    }

    public static final class Spi extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // Always null, where the platform store gives a key pair's certificate chain.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // The platform reports when the entry was created; this gives the current time on each
            // call.
            return keys.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            keys.put(alias, key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // The platform store accepts trusted certificate entries; this stub throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) {
            // Only secret key entries are taken: a PrivateKeyEntry fails the cast with
            // ClassCastException, while the platform stores key pairs.
            keys.put(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey());
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return keys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
        }
    }
}
