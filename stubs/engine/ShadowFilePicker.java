/*
 * Stand-in for the native engine: the file picker's result natives, recorded in the engine log.
 */
package engine;

import com.e1c.mobile.FilePicker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FilePicker.class)
public class ShadowFilePicker {
    @Implementation
    protected static void NativeAddPickedFile(long callbackId, String path) {
        EngineLog.record(FilePicker.class, "NativeAddPickedFile", callbackId, path);
    }

    @Implementation
    protected static void NativeSetPickedDirectory(long callbackId, String path) {
        EngineLog.record(FilePicker.class, "NativeSetPickedDirectory", callbackId, path);
    }

    @Implementation
    protected static void NativeOnResult(long callbackId, int result) {
        EngineLog.record(FilePicker.class, "NativeOnResult", callbackId, result);
    }
}
