package com.e1c.mobile;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Keys and certificates made by the tests: a subject's key pair and its certificate. */
final class TestCerts {
    /**
     * Milliseconds in a day: 24*60*60*1000.
     */
    static final long DAY = 86_400_000L;
    /**
     * incrementAndGet makes the first serial 1001, and each later certificate's serial is unique
     * within the run.
     */
    private static final AtomicLong serial = new AtomicLong(1000);

    final KeyPair keys;
    final X509Certificate cert;

    private TestCerts(KeyPair keys, X509Certificate cert) {
        this.keys = keys;
        this.cert = cert;
    }

    /** A certificate for 127.0.0.1 named cn, signed by issuer (self-signed when null). */
    static TestCerts make(String cn, TestCerts issuer, long from, long to, boolean ca) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=" + cn);
        // When self-signed, the issuer name equals the subject and the certificate is signed with
        // its own private key.
        X500Name issuerName = issuer == null ? subject : new X500Name(issuer.cert.getSubjectX500Principal().getName());
        PrivateKey signer = issuer == null ? keys.getPrivate() : issuer.keys.getPrivate();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName,
            BigInteger.valueOf(serial.incrementAndGet()), new Date(from), new Date(to), subject, keys.getPublic());
        // Basic constraints are critical and carry the ca flag as given.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        builder.addExtension(Extension.subjectAlternativeName, false,
            new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
            builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
        return new TestCerts(keys, cert);
    }

    static TestCerts make(String cn) throws Exception {
        long now = System.currentTimeMillis();
        // Valid from a day before now until a day after, self-signed and marked as a CA, so it can
        // be trusted directly.
        return make(cn, null, now - DAY, now + DAY, true);
    }

    KeyStore keyStore(String password) throws Exception {
        // Loading with null creates an empty store before the entry is added.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The chain holds just this certificate, under the alias "key".
        store.setKeyEntry("key", keys.getPrivate(), password.toCharArray(), new Certificate[] { cert });
        return store;
    }

    /** This key and certificate as a PKCS#12 container. */
    byte[] pfx(String password) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The same password protects both the key entry and the file.
        keyStore(password).store(out, password.toCharArray());
        return out.toByteArray();
    }

    /** A TLS server context with this key, trusting the given certificate (or none). */
    SSLContext serverContext(X509Certificate trusted) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        // The key store is always built with the fixed password "pw", which must match the one
        // given to init.
        keyManagers.init(keyStore("pw"), "pw".toCharArray());
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        // A null certificate leaves the trust store empty, so no peer certificate is trusted.
        if (trusted != null)
            trust.setCertificateEntry("trusted", trusted);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        trustManagers.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use its default source.
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }
}
