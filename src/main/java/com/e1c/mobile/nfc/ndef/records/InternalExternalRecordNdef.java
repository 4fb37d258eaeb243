/*
 * Holds an external-type NDEF record: its ID, domain, type name and raw payload, all set once in
 * the constructor. getTypeCode reports the eExternalRecord ordinal. The payload array is stored
 * and returned without copying, so every caller shares the same array.
 */
package com.e1c.mobile.nfc.ndef.records;

import androidx.annotation.Keep;

public class InternalExternalRecordNdef extends InternalRecordNdef {

    public final String domain;
    public final String recordType;
    public final byte[] data;

    public InternalExternalRecordNdef(String id, String domain, String type, byte[] data) {
        super(id);
        this.domain = domain;
        this.recordType = type;
        this.data = data;
    }

    @Keep
    public String getDomain() {
        return domain;
    }

    @Keep
    public String getRecordType() {
        return recordType;
    }

    @Keep
    public byte[] getData() {
        return data;
    }

    @Keep
    @Override
    public int getTypeCode() {
        return RecordType.eExternalRecord.ordinal();
    }

}
