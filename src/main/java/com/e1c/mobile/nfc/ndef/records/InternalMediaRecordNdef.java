/*
 * Holds a MIME media NDEF record: its ID, MIME type and payload, reported with the eMediaRecord
 * ordinal. The payload array is stored and returned without copying.
 */
package com.e1c.mobile.nfc.ndef.records;

import androidx.annotation.Keep;

public class InternalMediaRecordNdef extends InternalRecordNdef {

    public final String mimeType;
    public final byte[] data;

    public InternalMediaRecordNdef(String id, String mimeType, byte[] data) {
        super(id);
        this.mimeType = mimeType;
        this.data = data;
    }

    @Keep
    public String getMimeType() {
        return mimeType;
    }

    @Keep
    public byte[] getData() {
        return data;
    }

    @Keep
    @Override
    public int getTypeCode() {
        return RecordType.eMediaRecord.ordinal();
    }

}
