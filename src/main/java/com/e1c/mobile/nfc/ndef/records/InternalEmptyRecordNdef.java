/*
 * Represents an empty NDEF record. Its ID is an empty string and its type code is the eEmptyRecord
 * ordinal.
 */
package com.e1c.mobile.nfc.ndef.records;

import androidx.annotation.Keep;

public class InternalEmptyRecordNdef extends InternalRecordNdef {

    public InternalEmptyRecordNdef() {
        super("");
    }

    @Keep
    @Override
    public int getTypeCode() {
        return RecordType.eEmptyRecord.ordinal();
    }

}
