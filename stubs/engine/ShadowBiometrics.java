/*
 * Stand-in for the native engine: the natives of Biometrics, through which verification and the
 * secure key/value storage report their results; each is recorded in the engine log.
 */
package engine;

import com.e1c.mobile.Biometrics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Biometrics.class)
public class ShadowBiometrics {
    @Implementation
    protected static void verificationFinished(int result, String resultDescription, long cppObjectId) {
        EngineLog.record(Biometrics.class, "verificationFinished", result, resultDescription, cppObjectId);
    }

    @Implementation
    protected static void putDataComplete(int result, String resultDescription, long cppObjectId) {
        EngineLog.record(Biometrics.class, "putDataComplete", result, resultDescription, cppObjectId);
    }

    @Implementation
    protected static void getDataComplete(int result, String resultDescription, String data, long cppObjectId) {
        EngineLog.record(Biometrics.class, "getDataComplete", result, resultDescription, data, cppObjectId);
    }

    @Implementation
    protected static void deleteDataComplete(int result, String resultDescription, long cppObjectId) {
        EngineLog.record(Biometrics.class, "deleteDataComplete", result, resultDescription, cppObjectId);
    }
}
