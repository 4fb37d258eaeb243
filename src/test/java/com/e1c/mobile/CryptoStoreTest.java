/*
 * Checks CryptoStore's whole cycle. It imports a root certificate and a password-protected key
 * container holding the user's key, saves the store and loads it back, and looks certificates up
 * by thumbprint, serial number and subject. It then signs with the stored key, verifies with vs
 * and deletes everything. Each test starts and ends with CryptoStore.reset and has a fresh
 * Robolectric activity in App.sActivity, so stores don't leak between tests.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.security.Signature;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoStoreTest {
    private static final byte[] DATA = "document".getBytes();

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        App.sActivity = Robolectric.buildActivity(App.class).get();
        CryptoStore.reset();
    }

    @After
    public void tearDown() {
        CryptoStore.reset();
        App.sActivity = null;
    }

    @Test
    public void importFindSignVerifyAndDelete() throws Exception {
        long now = System.currentTimeMillis();
        TestCerts root = TestCerts.make("Root");
        TestCerts user = TestCerts.make("User", root, now - TestCerts.DAY, now + TestCerts.DAY, false);
        byte[] userDer = user.cert.getEncoded();
        CryptoStore store = CryptoStore.create("p", "storepw");
        assertTrue(store.importCertificate(root.cert.getEncoded()));
        assertTrue(store.importCryptoKeysContainer(user.pfx("pw"), "pw", new char[0]));
        // Saving, resetting and then creating the store again with the same name and password
        // makes every lookup below read the persisted store rather than the one built in memory.
        CryptoStore.save("storepw");
        CryptoStore.reset();
        store = CryptoStore.create("p", "storepw");

        assertEquals("two certificates, each with its key marker", 4, store.getCertificates().length);
        // The thumbprint is the SHA-1 digest of the DER encoding, and the lookup returns the
        // user's certificate byte for byte.
        assertArrayEquals(userDer, store.findByThumbprint(MessageDigest.getInstance("SHA-1").digest(userDer)));
        // Lookup by serial number also takes the issuer name, here the root's, and returns an
        // array of matches.
        assertArrayEquals(userDer, store.findBySerialNumber(user.cert.getSerialNumber().toByteArray(), "CN=Root")[0]);
        assertEquals(1, store.findBySubject("CN=User").length);
        byte[][] withKeys = store.findAllWithPrivateKey(new Object[1]);
        assertEquals(1, withKeys.length);
        assertArrayEquals(userDer, withKeys[0]);

        Signature signer = store.createSignatureByCertificate(userDer, "SHA256withRSA", null);
        signer.update(DATA);
        byte[] signature = signer.sign();
        // vs checks the signature against the given certificate's key. It refuses when the data
        // changes, and when the root's certificate, which holds a different key, is used.
        assertTrue(CryptoStore.vs("SHA256", "RSA", userDer, null, DATA, signature, null));
        assertFalse("other data", CryptoStore.vs("SHA256", "RSA", userDer, null, "other".getBytes(), signature, null));
        assertFalse("wrong key", CryptoStore.vs("SHA256", "RSA", root.cert.getEncoded(), null, DATA, signature, null));

        // Deleting takes the same container and password that were used for the import; once the
        // container and the root are gone, the store holds nothing.
        assertTrue(store.deleteCryptoKeysContainer(user.pfx("pw"), "pw"));
        assertTrue(store.deleteCertificate(root.cert.getEncoded(), false));
        assertEquals(0, store.getCertificates().length);
    }
}
