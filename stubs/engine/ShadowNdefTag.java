/*
 * Stand-in for the native engine: NdefTag's natives, which hand the result of a tag read, write
 * or make-read-only to the engine, recorded in the engine log.
 */
package engine;

import com.e1c.mobile.nfc.ndef.NdefTag;
import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NdefTag.class)
public class ShadowNdefTag {
    @Implementation
    protected void NativeOnNdefMessageReadComplete(long callback, int count, InternalRecordNdef[] records) {
        EngineLog.record(NdefTag.class, "NativeOnNdefMessageReadComplete", callback, count, records);
    }

    @Implementation
    protected void NativeOnNdefMessageReadFailed(long callback, String message) {
        EngineLog.record(NdefTag.class, "NativeOnNdefMessageReadFailed", callback, message);
    }

    @Implementation
    protected void NativeOnNdefMessageWriteComplete(long callback) {
        EngineLog.record(NdefTag.class, "NativeOnNdefMessageWriteComplete", callback);
    }

    @Implementation
    protected void NativeOnNdefMessageWriteFailed(long callback, String message) {
        EngineLog.record(NdefTag.class, "NativeOnNdefMessageWriteFailed", callback, message);
    }

    @Implementation
    protected void NativeOnNdefTagMakeReadonlyComplete(long callback) {
        EngineLog.record(NdefTag.class, "NativeOnNdefTagMakeReadonlyComplete", callback);
    }

    @Implementation
    protected void NativeOnNdefTagMakeReadonlyFailed(long callback, String message) {
        EngineLog.record(NdefTag.class, "NativeOnNdefTagMakeReadonlyFailed", callback, message);
    }
}
