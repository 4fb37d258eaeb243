/*
 * Exercises CryptoProvider against a CryptoStore that is built afresh for each test under
 * Robolectric. The tests cover hash, signature and cipher algorithm selection, a symmetric AES
 * round trip, sealing data to a certificate and opening it with a key from the store, and
 * certificate chain checks. setUp installs the keystore provider, sets the activity and resets the
 * store before creating it, and tearDown resets both, so no test sees another's certificates. The
 * root certificate imported in setUp is the trusted issuer that the chain checks rely on.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoProviderTest {
    /**
     * Exactly 32 bytes, which is two 16-byte AES blocks; the NoPadding cipher below needs this
     * because it does not round the input up to a whole block.
     */
    private static final byte[] DATA = "thirty-two bytes of secret text!".getBytes();

    private final CryptoProvider provider = CryptoProvider.create("");
    private TestCerts root;
    private CryptoStore store;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        App.sActivity = Robolectric.buildActivity(App.class).get();
        CryptoStore.reset();
        long now = System.currentTimeMillis();
        // The root is valid from a day before now to a day after now, so it stays valid for the
        // whole test run.
        root = TestCerts.make("Root", null, now - TestCerts.DAY, now + TestCerts.DAY, true);
        store = CryptoStore.create("p", "pw");
        store.importCertificate(root.cert.getEncoded());
    }

    @After
    public void tearDown() {
        CryptoStore.reset();
        App.sActivity = null;
    }

    @Test
    public void hashesSignaturesAndEncryption() throws Exception {
        assertTrue(Arrays.asList(provider.getHashAlgorithms()).contains("SHA-256"));
        assertTrue(provider.setHashAlgorithm("SHA-256"));
        assertFalse(provider.setHashAlgorithm("NO-SUCH"));
        assertTrue(provider.setSignAlgorithm("rsa"));
        assertTrue(provider.setEncryptAlgorithm("AES256/CBC"));

        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        Arrays.fill(key, (byte) 3);
        // The fourth gci argument is true for the cipher that encrypts and false for the one that
        // decrypts, as the round trip shows: the first cipher's output, fed through the second,
        // must give DATA back.
        byte[] encrypted = provider.ende(provider.gci("AES/CBC/NoPadding", key, iv, true, false), DATA);
        assertArrayEquals(DATA, provider.ende(provider.gci("AES/CBC/NoPadding", key, iv, false, false), encrypted));

        TestCerts user = TestCerts.make("User");
        TestCerts other = TestCerts.make("Other");
        store.importCryptoKeysContainer(user.pfx("pw"), "pw", new char[0]);
        Object[] found = new Object[1];
        // found is filled by findAllWithPrivateKey and then passed to getKeyByAlias with index 0,
        // which gives the user's private key, the only one imported.
        store.findAllWithPrivateKey(found);
        byte[] sealed = provider.edwc(DATA, user.cert.getEncoded());
        assertArrayEquals(DATA, provider.ddwk(sealed, store.getKeyByAlias(found, 0)));
        // Opening the sealed data with a key that doesn't match the certificate must return
        // different bytes rather than throw, or the test fails.
        assertFalse("wrong key", Arrays.equals(DATA, provider.ddwk(sealed, other.keys.getPrivate())));
    }

    @Test
    public void chainValidation() throws Exception {
        long now = System.currentTimeMillis();
        TestCerts good = TestCerts.make("Good", root, now - TestCerts.DAY, now + TestCerts.DAY, false);
        TestCerts stranger = TestCerts.make("Stranger", TestCerts.make("Unknown root"), now - TestCerts.DAY, now + TestCerts.DAY, false);
        // Valid from twelve hours before now to six hours before now, so it has already expired
        // while still being issued by the trusted root.
        TestCerts expired = TestCerts.make("Expired", root, now - TestCerts.DAY / 2, now - TestCerts.DAY / 4, false);
        // When the second vc argument is true, the expired certificate returns 0, so that flag
        // switches off the validity-date check. Otherwise 0 is returned for the accepted chain,
        // and 2 for both the unknown issuer and the expired certificate.
        assertEquals(0, provider.vc(good.cert.getEncoded(), true, false, true, "pw"));
        assertEquals("untrusted", 2, provider.vc(stranger.cert.getEncoded(), true, false, true, "pw"));
        assertEquals("expired", 2, provider.vc(expired.cert.getEncoded(), false, false, true, "pw"));
        assertEquals("expired, dates ignored", 0, provider.vc(expired.cert.getEncoded(), true, false, true, "pw"));
    }
}
