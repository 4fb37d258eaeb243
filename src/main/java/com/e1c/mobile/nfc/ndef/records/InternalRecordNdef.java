/*
 * Serializable base for parsed NDEF records, holding the record ID. Each subclass overrides
 * getTypeCode to return its own RecordType ordinal, and the base returns eLastType's ordinal.
 */
package com.e1c.mobile.nfc.ndef.records;

import androidx.annotation.Keep;

import java.io.Serializable;

public class InternalRecordNdef implements Serializable {

    public final String recordId;

    /**
     * Type codes are these ordinals, so reordering the constants changes every code that is
     * reported.
     */
    public enum RecordType {
        eEmptyRecord,
        eExternalRecord,
        eMediaRecord,
        eTextRecord,
        eUnknownRecord,
        eUriRecord,
        eLastType
    }

    public InternalRecordNdef(String id) {
        recordId = id;
    }

    @Keep
    public String getID() {
        return recordId;
    }

    @Keep
    public int getTypeCode() {
        return RecordType.eLastType.ordinal();
    }

}
