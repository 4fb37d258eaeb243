/*
 * Holds an NDEF record of unrecognized type as its ID plus raw payload, reported with the
 * eUnknownRecord ordinal.
 */
package com.e1c.mobile.nfc.ndef.records;

import androidx.annotation.Keep;

public class InternalUnknownRecordNdef extends InternalRecordNdef {

    public final byte[] data;

    public InternalUnknownRecordNdef(String id, byte[] data) {
        super(id);
        this.data = data;
    }

    @Keep
    public byte[] getData() {
        return data;
    }

    @Keep
    @Override
    public int getTypeCode() {
        return RecordType.eUnknownRecord.ordinal();
    }

}
