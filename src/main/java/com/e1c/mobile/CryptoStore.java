/*
 * Keeps one process-wide KeyStore, loaded from crypto.store in the data directory, and gives each
 * instance a view of the entries whose aliases begin with its own prefix. openKeyStore loads the
 * store once, and create returns an instance only after that has worked. Every change calls
 * markModified, and save writes the store back, or deletes the file when the store is empty, only
 * while that flag is set. Aliases are the prefix, a colon and the SHA-1 hex of certificate bytes,
 * so lookups match on that suffix. Checked exceptions from loading and parsing leave as unchecked
 * ones through sneakyThrow.
 */
package com.e1c.mobile;

import androidx.annotation.Keep;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

class CryptoStore {
    /**
     * Shared by the static helpers and every instance; null until openKeyStore succeeds, and null
     * again after reset.
     */
    public static KeyStore keyStore = null;
    /**
     * Set by markModified and cleared by save; save writes nothing while it is false.
     */
    public static boolean modified = false;

    /**
     * getCertificates and the find and signing lookups only look at aliases starting with this
     * value; findAllWithPrivateKey does not filter by it.
     */
    public String aliasPrefix;

    @Keep
    private CryptoStore(String prefix) {
        aliasPrefix = prefix;
    }

    /**
     * Loads into a temporary store and publishes it only on success, so a wrong password or an
     * unreadable file leaves keyStore null and a later call tries again. Once a store is open, the
     * password argument is ignored.
     */
    public static KeyStore openKeyStore(String password) {
        if (keyStore == null) {
            try {
                KeyStore temp = KeyStore.getInstance(KeyStore.getDefaultType());
                // loadFromFile rethrows any failure unchecked; the catch below turns it into a
                // null result.
                loadFromFile(temp, password);
                keyStore = temp;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return keyStore;
    }

    @Keep
    public static CryptoStore create(String prefix, String password) {
        CryptoStore result = null;
        // Yields null when the store cannot be opened, so callers must check before using the
        // instance.
        if (openKeyStore(password) != null) {
            result = new CryptoStore(prefix);
        }
        return result;
    }

    /**
     * Drops the cached store without saving, so the next openKeyStore reloads from the file and
     * unsaved changes are gone. The modified flag is left as it is.
     */
    public static void reset() {
        keyStore = null;
    }

    @Keep
    public static void save(String password) {
        // Does nothing when no change was marked or no store is open.
        if (modified && keyStore != null) {
            File crypto = new File(Utils.getDataDirectory(), "crypto.store");
            FileOutputStream out = null;
            try {
                // An empty store deletes the file instead of writing one; loadFromFile then treats
                // the missing file as a new empty store.
                if (keyStore.size() <= 0) {
                    crypto.delete();
                } else {
                    if (!crypto.exists()) {
                        crypto.createNewFile();
                    }

                    out = new FileOutputStream(crypto);
                    char cPassword[] = password.toCharArray();
                    // The store is written under this password, and a later openKeyStore must be
                    // given the same one to load it.
                    keyStore.store(out, cPassword);
                }
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != out) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
            // Reached even when an exception was caught above, because every catch only prints, so
            // the next save writes again only after a new change.
            modified = false;
        }
    }

    /**
     * Fills the given store from the file when it exists, otherwise starts it empty; any other
     * failure propagates unchecked to the caller.
     */
    public static void loadFromFile(KeyStore keyStore, String password) {
        File crypto = new File(Utils.getDataDirectory(), "crypto.store");
        FileInputStream in = null;
        try {
            if (crypto.exists()) {
                try {
                    in = new FileInputStream(crypto);
                    // A file that ends early makes load throw EOFException, which is handled by
                    // starting with an empty store.
                    keyStore.load(in, password.toCharArray());
                } catch (EOFException e) {
                    keyStore.load(null, null);
                }
            } else {
                keyStore.load(null, null);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Uses the provider's X.509 factory when it has one and falls back to the default factory
     * otherwise; parse errors are rethrown unchecked.
     */
    public static X509Certificate parseCertificate(byte[] cert, Provider provider) {
        InputStream is = null;
        try {
            CertificateFactory certFactory;
            if (provider != null) {
                try {
                    certFactory = CertificateFactory.getInstance("X.509", provider);
                } catch (CertificateException e) {
                    certFactory = CertificateFactory.getInstance("X.509");
                }
            } else {
                certFactory = CertificateFactory.getInstance("X.509");
            }
            is = new ByteArrayInputStream(cert);
            return (X509Certificate) certFactory.generateCertificate(is);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Lowercase, two characters per byte, high nibble first: byte -1 gives v = 255, hence "ff";
     * byte 0x0A gives "0a"; an empty array gives "".
     */
    public static String toHex(byte[] bytes) {
        char[] hexChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte bt : bytes) {
            int v = bt & 0xFF;
            sb.append(hexChars[v >>> 4]);
            sb.append(hexChars[v & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Produces 40 lowercase hex characters, the form used as the alias suffix by aliasFor and by
     * the lookups.
     */
    public static String sha1Hex(byte[] hashData) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(hashData);
            return toHex(sha1.digest());
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Copies the certificate of every entry, all prefixes and key entries included, into
     * trustStore, overwriting equal aliases there. clientKeyStore only gets aliases it lacks. An
     * error stops the loop and is only printed, leaving a partial copy.
     */
    public static void copyCertificates(KeyStore trustStore, KeyStore clientKeyStore) {
        if (keyStore != null) {
            try {
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    Certificate cert = keyStore.getCertificate(alias);
                    if (cert != null) {
                        trustStore.setCertificateEntry(alias, cert);

                        if (clientKeyStore != null && !clientKeyStore.containsAlias(alias)) {
                            clientKeyStore.setCertificateEntry(alias, cert);
                        }
                    }
                }
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds an in-memory store of the same type holding every entry. Key entries are read and
     * written back under the given password; certificate entries carry no protection. Returns null
     * when no store is open, when the copy ends up empty, or on any failure.
     */
    public static KeyStore copyKeyStore(char[] password) {
        KeyStore res = null;
        if (keyStore != null) {
            try{
                res = KeyStore.getInstance(keyStore.getType());
                if (res == null) return null;


                Enumeration<String> aliases = keyStore.aliases();
                KeyStore.PasswordProtection protPass = new KeyStore.PasswordProtection(password);

                // A KeyStore must be loaded, here as empty, before setEntry can be called on it.
                res.load(null, null);
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    // Certificate entries are read without protection; all other entries need the
                    // password.
                    KeyStore.Entry pkEntry = keyStore.getEntry(alias, keyStore.isCertificateEntry(alias) ? null : protPass);
                    if (!res.containsAlias(alias)) {
                        res.setEntry(alias, pkEntry, protPass);
                    }
                }

                // An empty copy is reported as null rather than as an empty store.
                if(res.size() <= 0) res = null;

            } catch (Exception e) {
                res = null;
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Verifies signature with the public key of certBinary, using the algorithm name built from
     * the two parts; "SHA256" and "RSA" give "SHA256WITHRSA". The provider field of cp, when
     * present, is used both to parse the certificate and to create the Signature. Any exception
     * yields false, so an unknown algorithm looks the same as a bad signature.
     */
    @Keep
    public static boolean vs(String hashAlgorithm, String signingAlgorithm, byte[] certBinary, byte[] hash, byte[] dataToSign, byte[] signature, CryptoProvider cp) {
        Utils.logDebug("CryptoStore.verifySignature( " + hashAlgorithm + ", " + signingAlgorithm + " )");
        try {
            Provider provider = (cp != null) ? cp.provider : null;

            Certificate cert = parseCertificate(certBinary, provider);
            String algorithm = hashAlgorithm + "WITH" + signingAlgorithm;

            Signature sig;
            if (provider != null) {
                sig = Signature.getInstance(algorithm, provider);
            } else {
                sig = Signature.getInstance(algorithm);
            }
            Utils.logDebug("algorithm = " + algorithm);

            sig.initVerify(cert.getPublicKey());
            // When dataToSign is null, the hash bytes are fed in as the data and the Signature
            // digests them again with hashAlgorithm.
            sig.update((dataToSign != null) ? dataToSign : hash);
            boolean verified = sig.verify(signature);
            Utils.logDebug("sig.verify(signature) = " + verified);
            return verified;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The alias is built from the raw certData bytes. A duplicate alias returns false without any
     * change. Parse or store errors are printed and rethrown unchecked.
     */
    @Keep
    public boolean importCertificate(byte[] certData) {
        try {
            X509Certificate cert = parseCertificate(certData, keyStore.getProvider());
            String alias = aliasFor(certData);
            if (!keyStore.containsAlias(alias)) {
                keyStore.setCertificateEntry(alias, cert);
                markModified();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw sneakyThrow(e);
        }
        return false;
    }

    /**
     * aliasFor hashes the given bytes as it would certificate bytes. When entryOnly is false, only
     * a certificate entry is removed; when it is true, only a key entry is. The other kind found
     * at that alias is kept, and the method returns false.
     */
    @Keep
    public boolean deleteCertificate(byte[] sha1, boolean entryOnly) {
        try {
            String alias = aliasFor(sha1);
            if (keyStore.containsAlias(alias)) {
                if ((keyStore.isCertificateEntry(alias) && !entryOnly) || (keyStore.isKeyEntry(alias) && entryOnly)) {
                    keyStore.deleteEntry(alias);
                    markModified();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw sneakyThrow(e);
        }
        return false;
    }

    /**
     * Takes the first key entry from the PKCS#12 data and stores it under the alias of its
     * certificate's encoding, protected by password. Returns false when the data has no key entry
     * or the alias is taken. For example, importCertificate of that certificate's DER bytes first
     * makes this call return false.
     */
    @Keep
    public boolean importCryptoKeysContainer(byte[] pkcsData, String pkcsPassword, char[] password) {
        try {
            java.security.KeyStore.Entry pkEntry = loadPrivateKeyEntry(pkcsData, pkcsPassword);
            if (pkEntry != null) {
                Certificate cert = ((KeyStore.PrivateKeyEntry) pkEntry).getCertificate();
                String alias = aliasFor(cert.getEncoded());
                if (!keyStore.containsAlias(alias)) {
                    KeyStore.PasswordProtection protPass = new KeyStore.PasswordProtection(password);
                    keyStore.setEntry(alias, pkEntry, protPass);
                    markModified();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw sneakyThrow(e);
        }
        return false;
    }

    /**
     * Removes the entry only when the alias holds a key entry; a plain certificate entry at the
     * same alias stays.
     */
    @Keep
    public boolean deleteCryptoKeysContainer(byte[] pkcsData, String pkcsPassword) {
        try {
            java.security.KeyStore.Entry pkEntry = loadPrivateKeyEntry(pkcsData, pkcsPassword);
            if (pkEntry != null) {
                Certificate cert = ((KeyStore.PrivateKeyEntry) pkEntry).getCertificate();
                String alias = aliasFor(cert.getEncoded());
                if (keyStore.containsAlias(alias) && keyStore.isKeyEntry(alias)) {
                    keyStore.deleteEntry(alias);
                    markModified();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw sneakyThrow(e);
        }
        return false;
    }

    /**
     * Returns a flat array of pairs: a DER certificate, then an empty array when its alias is a
     * key entry or null when it is a certificate entry. One trusted certificate and one key pair
     * give four elements. Returns null on a store error.
     */
    @Keep
    public byte[][] getCertificates() {
        try {
            Enumeration<String> aliases = keyStore.aliases();
            ArrayList<byte[]> certs = new ArrayList<byte[]>();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias.startsWith(aliasPrefix)) {
                    Certificate crt = keyStore.getCertificate(alias);
                    if (crt != null) {
                        certs.add(crt.getEncoded());
                        certs.add(keyStore.isKeyEntry(alias) ? new byte[0] : null);
                    }
                }
            }
            return certs.toArray(new byte[certs.size()][]);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Matches the lowercase hex of thumbprint against alias endings and returns the first matching
     * certificate, in the store's enumeration order, or null.
     */
    @Keep
    public byte[] findByThumbprint(byte[] thumbprint) {
        try {
            String sha1 = toHex(thumbprint);
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias.startsWith(aliasPrefix) && alias.endsWith(sha1)) {
                    Certificate cert = keyStore.getCertificate(alias);
                    return cert.getEncoded();
                }
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * BigInteger reads the bytes as big-endian two's complement, so {0x80} means -128 and {0x00,
     * 0x80} means 128. Empty serial bytes throw NumberFormatException, which is not among the
     * caught types and escapes. A null or empty issuerName disables the issuer filter.
     */
    @Keep
    public byte[][] findBySerialNumber(byte[] serialNumber, String issuerName) {
        boolean searchIssuer = issuerName != null && issuerName.length() > 0;
        try {
            BigInteger serial = new BigInteger(serialNumber);
            Enumeration<String> aliases = keyStore.aliases();
            ArrayList<byte[]> certs = new ArrayList<byte[]>();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias.startsWith(aliasPrefix)) {
                    X509Certificate crt = (X509Certificate) keyStore.getCertificate(alias);
                    if (crt != null && crt.getSerialNumber().equals(serial)) {
                        // The issuer filter is a case-sensitive substring test on the issuer's
                        // distinguished name.
                        if (searchIssuer && !crt.getIssuerDN().getName().contains(issuerName)) {
                            continue;
                        }
                        certs.add(crt.getEncoded());
                    }
                }
            }
            return certs.toArray(new byte[certs.size()][]);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Case-sensitive substring match on the subject name; an empty subjectName matches every
     * certificate under the prefix. Returns null on a store or encoding error.
     */
    @Keep
    public byte[][] findBySubject(String subjectName) {
        try {
            Enumeration<String> aliases = keyStore.aliases();
            ArrayList<byte[]> certs = new ArrayList<byte[]>();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias.startsWith(aliasPrefix)) {
                    X509Certificate crt = (X509Certificate) keyStore.getCertificate(alias);
                    if (crt != null && crt.getSubjectDN().getName().contains(subjectName)) {
                        certs.add(crt.getEncoded());
                    }
                }
            }
            return certs.toArray(new byte[certs.size()][]);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Finds the first alias under the prefix that ends with the SHA-1 of cert and returns a
     * Signature ready to sign with that key. Returns null when no alias matches, when the entry
     * holds no key, or when the algorithm is unavailable. Errors reading the key are thrown to the
     * caller.
     */
    @Keep
    public Signature createSignatureByCertificate(byte[] cert, String algorithm, CryptoProvider cp) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        Signature res = null;
        PrivateKey pk = null;

        String suffix = sha1Hex(cert);
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (alias.startsWith(aliasPrefix) && alias.endsWith(suffix)) {
                // The key is read with an empty password; an entry that needs another password
                // throws UnrecoverableKeyException, as declared.
                pk = (PrivateKey) keyStore.getKey(alias, "".toCharArray());
                break;
            }
        }

        if (pk != null) {
            try {
                Provider provider = (cp != null) ? cp.provider : null;
                if (provider != null) {
                    res = Signature.getInstance(algorithm, provider);
                } else {
                    res = Signature.getInstance(algorithm);
                }
                res.initSign(pk);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Collects every key entry across all prefixes and puts the alias list in temp[0], in the same
     * order as the returned certificates, so getKeyByAlias(temp, i) yields the key of the i-th
     * certificate. temp needs at least one slot. On failure it returns null and temp[0] is not
     * set.
     */
    @Keep
    public byte[][] findAllWithPrivateKey(Object[] temp) {
        try {
            Enumeration<String> aliases = keyStore.aliases();
            ArrayList<byte[]> certs = new ArrayList<byte[]>();
            ArrayList<String> aliases_list = new ArrayList<String>();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    X509Certificate crt = (X509Certificate) keyStore.getCertificate(alias);
                    certs.add(crt.getEncoded());
                    aliases_list.add(alias);
                }
            }
            temp[0] = aliases_list;
            return certs.toArray(new byte[certs.size()][]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * tempContainer must come from findAllWithPrivateKey. An index out of range throws before the
     * try, while key read errors give null.
     */
    @Keep
    public Object getKeyByAlias(Object[] tempContainer, int index) {
        PrivateKey res = null;
        ArrayList<String> aliases_list = (ArrayList<String>) tempContainer[0];
        String alias = aliases_list.get(index);
        try {
            res = (PrivateKey) keyStore.getKey(alias, "".toCharArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * A prefix "p" gives "p:" followed by 40 hex characters.
     */
    public final String aliasFor(byte[] cert) {
        return aliasPrefix + ":" + sha1Hex(cert);
    }

    /**
     * Sets the flag that save checks and calls HTTPConnectionImpl.clearSslCache() on each change.
     */
    public final void markModified() {
        modified = true;
        HTTPConnectionImpl.clearSslCache();
    }

    /**
     * Opens the bytes as PKCS12 with the password and returns the first key entry, or null when
     * there is none. A wrong password or bad data is rethrown unchecked, and callers' catch blocks
     * rethrow it again.
     */
    public final KeyStore.Entry loadPrivateKeyEntry(byte[] pkcsData, String password) {
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(pkcsData);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(is, password.toCharArray());

            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (ks.isKeyEntry(alias)) {
                    return ks.getEntry(alias, null);
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    // Rethrows any exception, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing is checked at runtime. The return type
        // lets callers write throw sneakyThrow(e) to end a branch, though the method never returns
        // normally.
        throw (T) thrown;
    }
}
