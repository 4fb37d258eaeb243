/*
 * Stand-in for the native engine: SMSLogImpl's natives, which hand SMS and MMS rows and MMS
 * attachments to the engine's result, recorded in the engine log.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.SMSLogImpl")
public class ShadowSMSLogImpl {
    private static final Class<?> CLS = EngineObject.type("com.e1c.mobile.SMSLogImpl");

    @Implementation
    protected static void addRecordToResult(long handle, String address, long dateSent, long date, String body, int type, int readFlag) {
        EngineLog.record(CLS, "addRecordToResult", handle, address, dateSent, date, body, type, readFlag);
    }

    @Implementation
    protected static void addMMSRecord(long handle, String id, String[] addresses, long dateSent, long date, String body, int type, int readFlag) {
        EngineLog.record(CLS, "addMMSRecord", handle, id, addresses, dateSent, date, body, type, readFlag);
    }

    @Implementation
    protected static void addMMSAttachment(long handle, String type, byte[] body) {
        EngineLog.record(CLS, "addMMSAttachment", handle, type, body);
    }
}
