/*
 * Supplies client certificates for TLS. A key store, loaded from PFX bytes or copied from
 * CryptoStore, initialises a platform X509KeyManager and fills a table of its private-key entries.
 * For client-alias requests, aliases in that table whose leaf key algorithm matches a requested
 * key type, and whose chain has an accepted issuer, are offered. pickAlias lets the SslConfig
 * chooser choose one of them by its certificate. Server aliases, certificate chains and private
 * keys all come from the platform manager, which was built from the same store, so a chosen alias
 * resolves there.
 */
package com.e1c.mobile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

public class ClientKeyManager extends X509ExtendedKeyManager {

    /**
     * Stays null when neither PFX data nor useDefaultKS is given, or when the factory gives no
     * X509KeyManager; the methods that delegate then return null or use the superclass.
     */
    public X509KeyManager systemKeyManager;
    /**
     * Alias to entry for each private-key entry of the store; when empty, the client-alias methods
     * go straight to systemKeyManager.
     */
    public final Hashtable<String, KeyStore.PrivateKeyEntry> privateKeyEntries;
    public final HTTPConnectionImpl.SslConfig chooser;
    public KeyStore keyStore;

    public ClientKeyManager(byte[] pfxData, String password, boolean useDefaultKS, HTTPConnectionImpl.SslConfig chooser) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        this.chooser = chooser;
        privateKeyEntries = new Hashtable<>();
        // With no PFX data and no useDefaultKS, nothing is loaded and keyStore stays null.
        if (pfxData != null || useDefaultKS) {
            KeyStore keyStore;
            if (pfxData != null) {
                // Tries the platform's default store type first and PKCS12 if that load fails; a
                // failure in the second attempt leaves the constructor with its exception.
                try {
                    keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    keyStore.load(new ByteArrayInputStream(pfxData), password == null ? null : password.toCharArray());
                } catch (Exception e) {
                    keyStore = KeyStore.getInstance("PKCS12");
                    keyStore.load(new ByteArrayInputStream(pfxData), password == null ? null : password.toCharArray());
                }
            } else {
                // The steps below all allow for a null store here.
                keyStore = CryptoStore.copyKeyStore((char[]) null);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // Uses the store's password for the keys, or an empty one when no password is given; a
            // null store gets a null password.
            factory.init(keyStore, keyStore == null ? null : (password == null ? "" : password).toCharArray());
            // The first X509KeyManager of the factory becomes the delegate.
            for (KeyManager keyManager : factory.getKeyManagers()) {
                if (keyManager instanceof X509KeyManager) {
                    systemKeyManager = (X509KeyManager) keyManager;
                    break;
                }
            }
            if (keyStore != null) {
                try {
                    Enumeration<String> aliases = keyStore.aliases();
                    while (aliases.hasMoreElements()) {
                        String alias = aliases.nextElement();
                        try {
                            // Keeps only private-key entries, read with no protection parameter;
                            // an entry that cannot be read this way is skipped and does not fail
                            // the constructor.
                            if (keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                                privateKeyEntries.put(alias, (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null));
                            }
                        } catch (Exception ignored) {
                        }
                    }
                } catch (KeyStoreException ignored) {
                }
            }
            this.keyStore = keyStore;
        }
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] principals) {
        // Matching local aliases come first; only when none match does the platform manager
        // answer.
        if (!privateKeyEntries.isEmpty()) {
            String[] aliases = filterAliases(new String[]{keyType}, principals);
            if (aliases != null && aliases.length > 0) {
                return aliases;
            }
        }
        if (systemKeyManager != null) {
            return systemKeyManager.getClientAliases(keyType, principals);
        }
        return null;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] principals, Socket socket) {
        if (!privateKeyEntries.isEmpty()) {
            String[] aliases = filterAliases(keyType, principals);
            if (aliases != null && aliases.length > 0) {
                String alias = pickAlias(aliases);
                // A null pick is returned as is and declines a certificate; only the empty alias
                // goes on to the platform manager.
                if (alias == null || alias.length() > 0) {
                    return alias;
                }
            }
        }
        if (systemKeyManager != null) {
            return systemKeyManager.chooseClientAlias(keyType, principals, socket);
        }
        return null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] principals) {
        if (systemKeyManager != null) {
            return systemKeyManager.getServerAliases(keyType, principals);
        }
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] principals, Socket socket) {
        if (systemKeyManager != null) {
            return systemKeyManager.chooseServerAlias(keyType, principals, socket);
        }
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        if (systemKeyManager != null) {
            return systemKeyManager.getCertificateChain(alias);
        }
        return null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        if (systemKeyManager != null) {
            return systemKeyManager.getPrivateKey(alias);
        }
        return null;
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] principals, SSLEngine engine) {
        if (!privateKeyEntries.isEmpty()) {
            String[] aliases = filterAliases(keyType, principals);
            if (aliases != null && aliases.length > 0) {
                String alias = pickAlias(aliases);
                if (alias == null || alias.length() > 0) {
                    return alias;
                }
            }
        }
        // For SSLEngine connections, the platform manager answers if it handles engines; otherwise
        // the superclass's default does.
        if (systemKeyManager != null && systemKeyManager instanceof X509ExtendedKeyManager) {
            return ((X509ExtendedKeyManager) systemKeyManager).chooseEngineClientAlias(keyType, principals, engine);
        } else {
            return super.chooseEngineClientAlias(keyType, principals, engine);
        }
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] principals, SSLEngine engine) {
        if (systemKeyManager != null && systemKeyManager instanceof X509ExtendedKeyManager) {
            return ((X509ExtendedKeyManager) systemKeyManager).chooseEngineServerAlias(keyType, principals, engine);
        } else {
            return super.chooseEngineServerAlias(keyType, principals, engine);
        }
    }

    public final String[] filterAliases(String[] keyTypes, Principal[] principals) {
        // Null, not an empty array, for no key types or an empty table.
        if (keyTypes == null || keyTypes.length == 0 || privateKeyEntries.isEmpty()) {
            return null;
        }
        // With no issuer list, any issuer is accepted.
        boolean acceptAll = principals == null || principals.length == 0;
        List<Principal> principalList;
        if (acceptAll) {
            principalList = null;
        } else {
            try {
                principalList = Arrays.asList(principals);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        try {
            ArrayList<String> resultList = new ArrayList<>();
            Enumeration<String> aliases = privateKeyEntries.keys();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                KeyStore.PrivateKeyEntry entry = privateKeyEntries.get(alias);
                Certificate[] certificates = entry.getCertificateChain();
                // The leaf certificate's public key algorithm, such as "RSA" or "EC", is compared
                // with each requested key type.
                String keyAlgorithm = certificates[0].getPublicKey().getAlgorithm();
                for (String keyType : keyTypes) {
                    if (keyAlgorithm.equals(keyType)) {
                        if (acceptAll) {
                            resultList.add(alias);
                        } else {
                            // Adds the alias once for each chain certificate with an accepted
                            // issuer, so a chain with two such certificates puts the alias in the
                            // result twice.
                            for (Certificate certificate : certificates) {
                                if (certificate instanceof X509Certificate) {
                                    if (principalList.contains(((X509Certificate) certificate).getIssuerX500Principal())) {
                                        resultList.add(alias);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Null rather than an empty array when nothing matches, which the callers treat as no
            // match.
            return !resultList.isEmpty() ? resultList.toArray(new String[resultList.size()]) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Gives the chooser the encoded leaf certificate of each alias, in alias order. An index in
     * range picks that alias, -2 gives the empty alias, and any other answer, or having no
     * encodable certificate, gives null.
     */
    public final String pickAlias(String[] aliases) {
        ArrayList<byte[]> encodedCertificates = new ArrayList<>();
        for (String alias : aliases) {
            KeyStore.PrivateKeyEntry entry = privateKeyEntries.get(alias);
            Certificate[] certificates = entry.getCertificateChain();
            try {
                encodedCertificates.add(certificates[0].getEncoded());
            } catch (CertificateEncodingException e) {
                // ignored
            }
        }
        if (!encodedCertificates.isEmpty()) {
            int selection = chooser.chooseClientCertificate(encodedCertificates.toArray(new byte[encodedCertificates.size()][]));
            if (selection >= 0 && selection < aliases.length) {
                return aliases[selection];
            } else if (selection == -2) {
                // An empty alias makes the callers fall back to the default key manager.
                return "";
            }
        }
        return null;
    }
}
