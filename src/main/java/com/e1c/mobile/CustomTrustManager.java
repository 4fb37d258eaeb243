package com.e1c.mobile;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks certificate chains against a key store built from the given pinned and trusted
 * certificates, and can fall back to the platform's default trust manager. Whether each manager
 * exists depends on the constructor flags: the default manager is loaded only when
 * systemTrustEnabled is true and trustedCertificates is null, and the store-backed manager is
 * built only when systemTrustEnabled is true. The check methods try the default manager first and
 * fall back to the store-backed one when it rejects the chain.
 */
public class CustomTrustManager implements X509TrustManager {

    public final boolean systemTrustEnabled;
    public X509TrustManager systemTrustManager;
    public X509TrustManager customTrustManager;

    public CustomTrustManager(byte[][] pinnedCertificates, byte[][] trustedCertificates, boolean systemTrustEnabled, KeyStore clientKeyStore) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        this.systemTrustEnabled = systemTrustEnabled;
        // When systemTrustEnabled is false and clientKeyStore is null, nothing is built and both
        // managers stay null.
        if (systemTrustEnabled || clientKeyStore != null) {
            int index = 0;
            // Aliases are the prefix plus a running index shared by both loops, so two pinned and
            // one trusted certificate get a0, a1 and a2 without clashing.
            String prefix = "a";
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty in-memory store.
            keyStore.load(null, null);
            if (pinnedCertificates != null) {
                for (byte[] certificateData : pinnedCertificates) {
                    X509Certificate certificate = CryptoStore.parseCertificate(certificateData, keyStore.getProvider());
                    keyStore.setCertificateEntry(prefix + index, certificate);
                    // Each certificate is also copied into the client key store when one is given;
                    // a failure there is ignored, so the trust store is still filled.
                    try {
                        if (clientKeyStore != null) {
                            clientKeyStore.setCertificateEntry(prefix + index, certificate);
                        }
                    } catch (Throwable ignored) {
                    }
                    index++;
                }
            }
            if (trustedCertificates != null) {
                for (byte[] certificateData : trustedCertificates) {
                    X509Certificate certificate = CryptoStore.parseCertificate(certificateData, keyStore.getProvider());
                    keyStore.setCertificateEntry(prefix + index, certificate);
                    try {
                        if (clientKeyStore != null) {
                            clientKeyStore.setCertificateEntry(prefix + index, certificate);
                        }
                    } catch (Throwable ignored) {
                    }
                    index++;
                }
            } else {
                // This branch runs only when no trusted certificates were given, so a non-null
                // trustedCertificates array leaves systemTrustManager null.
                if (systemTrustEnabled) {
                    TrustManagerFactory systemDefaultFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    systemDefaultFactory.init((KeyStore) null);
                    for (TrustManager trustManager : systemDefaultFactory.getTrustManagers()) {
                        if (trustManager instanceof X509TrustManager) {
                            systemTrustManager = (X509TrustManager) trustManager;
                            break;
                        }
                    }
                }
                // Passes both the built store and the client store to
                // CryptoStore.copyCertificates; clientKeyStore may be null here.
                CryptoStore.copyCertificates(keyStore, clientKeyStore);
            }
            if (systemTrustEnabled) {
                TrustManagerFactory customFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // The store-backed manager uses only the certificates added above.
                customFactory.init(keyStore);
                for (TrustManager trustManager : customFactory.getTrustManagers()) {
                    if (trustManager instanceof X509TrustManager) {
                        customTrustManager = (X509TrustManager) trustManager;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A rejection by the default manager is swallowed and the store-backed manager decides;
        // when neither manager exists, the method returns without throwing.
        if (systemTrustManager != null) {
            try {
                systemTrustManager.checkClientTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
            }
        }
        if (customTrustManager != null) {
            customTrustManager.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // The chain goes to the store-backed manager when the default manager rejects it or was
        // never loaded.
        if (systemTrustEnabled) {
            if (systemTrustManager != null) {
                try {
                    systemTrustManager.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    customTrustManager.checkServerTrusted(chain, authType);
                }
            } else {
                customTrustManager.checkServerTrusted(chain, authType);
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // The default manager's issuers come first and the store-backed manager's issuers follow;
        // for example, 3 and 2 issuers give an array of 5 with the custom ones at indexes 3 and 4.
        if (systemTrustManager != null) {
            X509Certificate[] systemTrusted = systemTrustManager.getAcceptedIssuers();
            X509Certificate[] customTrusted = customTrustManager.getAcceptedIssuers();
            X509Certificate[] allTrusted = new X509Certificate[systemTrusted.length + customTrusted.length];
            System.arraycopy(systemTrusted, 0, allTrusted, 0, systemTrusted.length);
            System.arraycopy(customTrusted, 0, allTrusted, systemTrusted.length, customTrusted.length);
            return allTrusted;
        } else if (customTrustManager != null) {
            return customTrustManager.getAcceptedIssuers();
        } else {
            return null;
        }
    }
}
