/*
 * Holds a URI NDEF record as its ID plus a URI string, reported with the eUriRecord ordinal.
 */
package com.e1c.mobile.nfc.ndef.records;

import androidx.annotation.Keep;

public class InternalUriRecordNdef extends InternalRecordNdef {

    public final String uri;

    public InternalUriRecordNdef(String id, String uri) {
        super(id);
        this.uri = uri;
    }

    @Keep
    public String getUri() {
        return uri;
    }

    @Keep
    @Override
    public int getTypeCode() {
        return RecordType.eUriRecord.ordinal();
    }

}
