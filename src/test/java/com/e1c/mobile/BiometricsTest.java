/*
 * Exercises Biometrics verification and secure storage with a keystore provider installed,
 * USE_BIOMETRIC granted and the device reported as secure. Each begin call completes later. The
 * tests idle the main looper, answer either the shadow BiometricPrompt or the credential screen
 * started for request code 6000, and then read the engine call that was produced. That call's
 * first argument is a status code, its second a message, and its third the request id or the data
 * read. The codes expected here are 0 for success, 1 for a cancel and 2 for lockout or no secure
 * lock screen.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import engine.EngineLog;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class BiometricsTest {
    private App app;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        app = Start.launch();
        shadowOf(app.getApplication()).grantPermissions("android.permission.USE_BIOMETRIC");
        // The keyguard is marked secure because the device-credential path depends on it;
        // verificationCancelledOrFailed turns it off to get code 2.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        EngineLog.clear();
    }

    @After
    public void tearDown() {
        // App.sActivity is static and was set by Start.launch, so it is cleared for the next test.
        App.sActivity = null;
    }

    private static EngineLog.Call last(String method) {
        // Idles first, because the result calls are made from work queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return EngineLog.last(method);
    }

    // the device credential screen that request 6000 started answers with resultCode
    private void credentialScreenAnswers(int resultCode) {
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        // Checks the screen was started for request 6000 before feeding it the answer.
        assertEquals(6000, started.requestCode);
        shadowOf(app).receiveResult(started.intent, resultCode, null);
    }

    @Test
    public void verificationWithPromptAndDeviceCredential() {
        assertTrue(Biometrics.isVerificationMethodSupported(0));
        assertTrue(Biometrics.isProtectionMethodSupported(2, 0));
        // Method 0 goes through the prompt, and method 1 through the device credential screen.
        assertEquals("biometric prompt", 2, Biometrics.getCurrentBiometricVerificationMethod());
        Biometrics.beginVerification(0, "Sign in", 7);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals(0, last("verificationFinished").arg(0));
        // The request id passed in as an int comes back as a long.
        assertEquals(7L, EngineLog.last("verificationFinished").arg(2));
        Biometrics.beginVerification(1, "Sign in", 8);
        shadowOf(Looper.getMainLooper()).idle();
        credentialScreenAnswers(Activity.RESULT_OK);
        assertEquals(0, last("verificationFinished").arg(0));
        assertEquals(8L, EngineLog.last("verificationFinished").arg(2));
    }

    @Test
    public void verificationCancelledOrFailed() {
        Biometrics.beginVerification(0, "Sign in", 1);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "no");
        assertEquals(1, last("verificationFinished").arg(0));
        Biometrics.beginVerification(0, "Sign in", 2);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
        assertEquals(2, last("verificationFinished").arg(0));
        assertEquals("locked", EngineLog.last("verificationFinished").arg(1));
        Biometrics.beginVerification(1, "Sign in", 3);
        shadowOf(Looper.getMainLooper()).idle();
        credentialScreenAnswers(Activity.RESULT_CANCELED);
        assertEquals(1, last("verificationFinished").arg(0));
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsDeviceSecure(false);
        // With no secure lock screen, method 1 fails at once with code 2 and starts no screen.
        Biometrics.beginVerification(1, "Sign in", 5);
        assertEquals("no secure lock screen", 2, last("verificationFinished").arg(0));
        shadowOf(keyguard).setIsDeviceSecure(true);
        Biometrics.beginVerification(1, "Sign in", 6);
        shadowOf(Looper.getMainLooper()).idle();
        // After a new request is started and idled, request 5 must still have exactly one finished
        // call, so the earlier failure leaves nothing pending that could end a second time.
        assertEquals("request 5 ends once", 1, EngineLog.calls("verificationFinished").stream().filter(c -> c.arg(2).equals(5L)).count());
        shadowOf(app.getApplication()).denyPermissions("android.permission.USE_BIOMETRIC");
        // Once the permission is denied, even method 0 is refused with the not-supported message.
        Biometrics.beginVerification(0, "Sign in", 4);
        assertEquals("IDS_VERIFICATION_METHOD_NOT_SUPPORTED", last("verificationFinished").arg(1));
    }

    @Test
    public void secureStoragePutGetContainsDelete() {
        // With 0 in the position where protectedValueNeedsVerification passes 2, the value is
        // stored and read back without any prompt.
        Biometrics.beginPutData("token", "secret", 0, 0, 1);
        assertEquals(0, last("putDataComplete").arg(0));
        assertTrue(Biometrics.containsKey("token"));
        Biometrics.beginGetData("token", "Read", 2);
        assertEquals("secret", last("getDataComplete").arg(2));
        Biometrics.beginDeleteData("token", 3);
        assertEquals(0, last("deleteDataComplete").arg(0));
        assertFalse(Biometrics.containsKey("token"));
        Biometrics.beginGetData("token", "Read", 4);
        // Reading a deleted key gives the not-found message and null data.
        assertEquals("IDS_SECURE_STORAGE_DATA_NOT_FOUND", last("getDataComplete").arg(1));
        assertNull(EngineLog.last("getDataComplete").arg(2));
    }

    @Test
    public void protectedValueNeedsVerification() {
        // With 2 the value can only be read after verification. A cancelled prompt yields code 1
        // with nothing read, and a successful prompt yields the stored value.
        Biometrics.beginPutData("pin", "1234", 2, 0, 1);
        assertEquals(0, last("putDataComplete").arg(0));
        Biometrics.beginGetData("pin", "Read", 2);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.cancelCurrentSession();
        assertEquals("cancelled prompt gives nothing", 1, last("getDataComplete").arg(0));
        Biometrics.beginGetData("pin", "Read", 3);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("1234", last("getDataComplete").arg(2));
    }
}
