/*
 * Checks X.509 certificate chains against trust anchors taken from the platform's default trust
 * manager and from a key store opened with the given password, and returns an integer status. The
 * anchors live in trustAnchors, keyed by subject name with a list per name, and the constructor
 * fills it through addAnchor and loadAnchors. validateChain first lets buildChain reorder the
 * chain and pick an anchor, optionally derives a validation time inside the certificates' validity
 * periods, then runs PKIX validation with optional revocation checking. Lookups go either by
 * issuer name plus a signature check or by subject name plus an equal public key.
 */
package com.e1c.mobile;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public class CertChainValidator {
    public CertificateFactory certFactory;
    public CertPathValidator pathValidator;

    /**
     * Maps an X500Principal to a list of TrustAnchors with that name; several anchors may share a
     * name, and duplicates are not filtered out.
     */
    public final Map trustAnchors = new HashMap();

    /**
     * If an algorithm is unavailable, the error is printed and the field stays null. Platform
     * anchors are added before key store anchors, so they come first in each name's list.
     */
    public CertChainValidator(String storePassword) {
        try {
            certFactory = CertificateFactory.getInstance("X509");
            pathValidator = CertPathValidator.getInstance("PKIX");
        } catch (NoSuchAlgorithmException | CertificateException e) {
            e.printStackTrace();
        }


        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store; only the
            // first trust manager is read.
            trustManagerFactory.init((KeyStore) null);

            for (X509Certificate certificate: ((X509TrustManager) trustManagerFactory.getTrustManagers()[0]).getAcceptedIssuers())
                addAnchor(trustAnchors, new TrustAnchor(certificate, null));
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            e.printStackTrace();
        }
        loadAnchors(CryptoStore.openKeyStore(storePassword));
    }

    /**
     * An anchor built from a certificate is keyed by its subject; a CA-only anchor is keyed by its
     * CA name.
     */
    public static void addAnchor(Map anchorMap, TrustAnchor anchor) {

        X509Certificate certificate = anchor.getTrustedCert();
        X500Principal x500Principal;
        if (certificate != null)
            x500Principal = certificate.getSubjectX500Principal();
        else
            x500Principal = anchor.getCA();

        List anchorList = (List) anchorMap.get(x500Principal);
        if (anchorList == null) {
            anchorList = new ArrayList(1);
            anchorMap.put(x500Principal, anchorList);
        }
        anchorList.add(anchor);
    }

    /**
     * Returns the first anchor, among those named as the certificate's issuer, whose public key
     * verifies the certificate's signature. A failed verification is swallowed and the next
     * candidate is tried; returns null if none fits.
     */
    public static TrustAnchor findIssuerAnchor(Map anchorMap, X509Certificate certificate) {
        List anchorList = (List) anchorMap.get(certificate.getIssuerX500Principal());
        if (anchorList != null) {
            for (Object anchorElement : anchorList) {
                TrustAnchor anchor = (TrustAnchor) anchorElement;
                try {
                    Certificate anchorCertificate = anchor.getTrustedCert();
                    PublicKey key;
                    if (anchorCertificate != null)
                        key = anchorCertificate.getPublicKey();
                    else
                        key = anchor.getCAPublicKey();
                    certificate.verify(key);
                    return anchor;
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Matches a certificate that is itself stored as an anchor: same subject name and an equal
     * public key. No signature is checked.
     */
    public static TrustAnchor findAnchorByKey(Map anchorMap, X509Certificate certificate) {
        List anchorList = (List) anchorMap.get(certificate.getSubjectX500Principal());
        if (anchorList != null) {
            PublicKey publicKey = certificate.getPublicKey();
            for (Object anchorElement : anchorList) {
                TrustAnchor anchor = (TrustAnchor) anchorElement;
                try {
                    Certificate anchorCertificate = anchor.getTrustedCert();
                    PublicKey anchorKey;
                    if (anchorCertificate != null)
                        anchorKey = anchorCertificate.getPublicKey();
                    else
                        anchorKey = anchor.getCAPublicKey();
                    if (anchorKey.equals(publicKey))
                        return anchor;
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Returns 0 when validation passes or the leaf is itself a stored anchor. Returns 1 when the
     * path cannot be built, or when the walk reaches a self-signed anchor and allowRootCertificate
     * is false. Returns 2 when no anchor was found or validation fails without revocation
     * checking, and 3 when validation fails with revocation checking on.
     */
    public int validateChain(X509Certificate[] chain, boolean ignoreDate, boolean checkRevoke, boolean allowRootCertificate) {
        Set anchors = new HashSet();
        // After this call, chain holds only the certificates that still need path validation, and
        // anchors holds at most one entry.
        chain = buildChain(chain, anchors);

        List allCertificates = new ArrayList(Arrays.asList(chain));

        for (Object anchorElement : anchors)
            allCertificates.add(((TrustAnchor) anchorElement).getTrustedCert());

        long checkTime = 0;

        // Picks a time inside the validity periods in one pass, in list order: with periods [1000,
        // 5000] and then [3000, 9000], checkTime becomes 1001 and then 3001. If the periods do not
        // overlap, the result falls outside some of them.
        if (ignoreDate) {

            for (Object certificateElement : allCertificates) {
                Date notBefore = ((X509Certificate) certificateElement).getNotBefore();
                Date notAfter = ((X509Certificate) certificateElement).getNotAfter();

                if (notBefore.getTime() > checkTime)
                    checkTime = notBefore.getTime() + 1;

                if (notAfter.getTime() < checkTime)
                    checkTime = notAfter.getTime() - 1;
            }
        }

        // Walks upward from the last entry (the anchor's certificate, if one was chosen), asking
        // which anchor signed it, until no signer is found.
        X509Certificate currentCertificate = (X509Certificate) allCertificates.get(allCertificates.size() - 1);
        for (; ; ) {
            TrustAnchor anchor = findIssuerAnchor(trustAnchors, currentCertificate);
            if (anchor == null)
                break;

            X509Certificate anchorCertificate = anchor.getTrustedCert();
            // The anchor's own certificate verified the current one, so the walk has reached a
            // self-signed root; unless roots are allowed, the chain is rejected with 1.
            if (anchorCertificate == currentCertificate)
                if (allowRootCertificate)
                    break;
                else
                    return 1;

            allCertificates.add(anchorCertificate);
            currentCertificate = anchorCertificate;
        }

        CertPath certPath;
        try {
            certPath = certFactory.generateCertPath(Arrays.asList(chain));
        } catch (CertificateException e) {
            return 1;
        }

        // An empty chain means buildChain found the leaf itself among the anchors, so it is
        // accepted without PKIX validation.
        if (chain.length == 0)
            return 0;
        else if (anchors.isEmpty())
            return 2;

        try {
            // The single anchor chosen by buildChain is the only trust anchor given to the
            // validator.
            PKIXParameters parameters = new PKIXParameters(anchors);
            if (ignoreDate)
                parameters.setDate(new Date(checkTime));

            parameters.setRevocationEnabled(checkRevoke);

            pathValidator.validate(certPath, parameters);

            return 0;
        } catch (Exception e) {
            if (checkRevoke)
                return 3;
            else
                return 2;
        }
    }

    /**
     * Adds every alias that has a certificate as an anchor; on KeyStoreException it stops and
     * returns false, keeping the anchors already added.
     */
    public final boolean loadAnchors(KeyStore keyStore) {
        try {
            Enumeration<String> e = keyStore.aliases();
            while (e.hasMoreElements()) {

                X509Certificate certificate = (X509Certificate) keyStore.getCertificate(e.nextElement());

                if (certificate != null)
                    addAnchor(trustAnchors, new TrustAnchor(certificate, null));
            }
        } catch (KeyStoreException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns the chain linked from its first certificate, cut before the first certificate that
     * is itself an anchor, and puts at most one anchor into anchors.
     */
    public final X509Certificate[] buildChain(X509Certificate[] original, Set anchors) {

        // Reordering works on a copy so the caller's array is left untouched
        X509Certificate[] certificates = original;


        // Pulls each certificate's issuer into the next position: [leaf, root, intermediate], with
        // the leaf issued by the intermediate, becomes [leaf, intermediate, root] with end = 2.
        // end stops at the last linked certificate, and anything after it is dropped below.
        int end=0;
        for (; end < certificates.length; ) {

            boolean found = false;
            int i = end+1;
            for (; i < certificates.length; i++)
                if (certificates[end].getIssuerDN().equals(certificates[i].getSubjectDN())) {
                    found = true;

                    if (i != end+1) {
                        if (certificates == original)
                            certificates = original.clone();

                        X509Certificate tmp = certificates[i];
                        certificates[i] = certificates[end+1];
                        certificates[end+1] = tmp;
                    }
                    break;
                }

            if (!found)
                break;

            end++;
        }


        TrustAnchor anchor;
        int i =0;
        // If certificate i is itself an anchor, it and everything after it are cut off and that
        // anchor is used.
        for (; i <= end; i++) {
            anchor = findAnchorByKey(trustAnchors, certificates[i]);

            if (anchor != null) {
                anchors.add(anchor);
                break;
            }
        }

        // Without such a match, i is end + 1, so only the unlinked trailing certificates are
        // removed.
        if (i != certificates.length)
            certificates = Arrays.copyOf(certificates, i);

        // With no key match, the anchor is the one that signed the last kept certificate, if there
        // is one.
        if (anchors.isEmpty()) {
            anchor = findIssuerAnchor(trustAnchors, certificates[i-1]);

            if (anchor != null)
                anchors.add(anchor);
        }

        return certificates;
    }
}
