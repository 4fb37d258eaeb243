/*
 * Stand-in for the native engine: CaptureActivity's natives. The capture screen asks the engine for
 * its multimedia tools (the one ShadowMultimediaToolsImpl.create made) and hands back its result
 * (code, file, MIME type), which is recorded.
 */
package engine;

import com.e1c.mobile.CaptureActivity;
import com.e1c.mobile.MultimediaToolsImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(CaptureActivity.class)
public class ShadowCaptureActivity extends ShadowActivity {
    @Implementation
    protected static MultimediaToolsImpl NativeGetMultimediaToolsImpl(long handle) {
        EngineLog.record(CaptureActivity.class, "NativeGetMultimediaToolsImpl", handle);
        return ShadowMultimediaToolsImpl.current;
    }

    @Implementation
    protected static void NativeOnResult(long handle, String path, String mimeType, int code, String resultPath) {
        EngineLog.record(CaptureActivity.class, "NativeOnResult", handle, path, mimeType, code, resultPath);
    }
}
