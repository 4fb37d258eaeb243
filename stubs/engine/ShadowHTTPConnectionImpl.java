/*
 * Stand-in for the native engine: the natives of HTTPConnectionImpl, through which a request
 * hands its result to the engine's response object. The response object is a
 * ByteArrayOutputStream that the engine keeps in Handles under the response handle:
 * NativeWriteResult appends the bytes to it and answers true (go on). NativeCalcMD4 computes MD4
 * (BouncyCastle's digest), NativeChooseClientCertificate picks the first certificate offered.
 * Every call is recorded in the engine log.
 */
package engine;

import com.e1c.mobile.HTTPConnectionImpl;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;

@Implements(HTTPConnectionImpl.class)
public class ShadowHTTPConnectionImpl {
    /** Makes a response object as the engine does before it creates a request; answers its handle. */
    public static long newResponse() {
        return Handles.put(new ByteArrayOutputStream());
    }

    /** The body the engine received for a response. */
    public static byte[] body(long response) {
        return Handles.<ByteArrayOutputStream>get(response).toByteArray();
    }

    @Implementation
    protected static void NativeResultStatus(long response, int state) {
        EngineLog.record(HTTPConnectionImpl.class, "NativeResultStatus", response, state);
    }

    @Implementation
    protected static void NativeError(long response, String error, int state) {
        EngineLog.record(HTTPConnectionImpl.class, "NativeError", response, error, state);
    }

    @Implementation
    protected static void NativeAddResponseHeader(long response, String header) {
        EngineLog.record(HTTPConnectionImpl.class, "NativeAddResponseHeader", response, header);
    }

    @Implementation
    protected static boolean NativeWriteResult(long response, byte[] buffer, int length) {
        EngineLog.record(HTTPConnectionImpl.class, "NativeWriteResult", response, length);
        Handles.<ByteArrayOutputStream>get(response).write(buffer, 0, length);
        return true;
    }

    @Implementation
    protected static void NativeSetEffectiveAuth(long response, int authType) {
        EngineLog.record(HTTPConnectionImpl.class, "NativeSetEffectiveAuth", response, authType);
    }

    @Implementation
    protected static int NativeChooseClientCertificate(long response, byte[][] issuers) {
        EngineLog.record(HTTPConnectionImpl.class, "NativeChooseClientCertificate", response, issuers);
        return 0;
    }

    @Implementation
    protected static void NativeCalcMD4(byte[] input, byte[] result) {
        MD4Digest md4 = new MD4Digest();
        md4.update(input, 0, input.length);
        md4.doFinal(result, 0);
    }
}
