/*
 * Holds a well-known text NDEF record: its ID, text and language code, reported with the
 * eTextRecord ordinal. The lang argument is stored as languageCode.
 */
package com.e1c.mobile.nfc.ndef.records;

import androidx.annotation.Keep;

public class InternalTextRecordNdef extends InternalRecordNdef {

    public final String text;
    public final String languageCode;

    public InternalTextRecordNdef(String id, String text, String lang) {
        super(id);
        this.text = text;
        languageCode = lang;
    }

    @Keep
    public String getText() {
        return text;
    }

    @Keep
    public String getLanguageCode() {
        return languageCode;
    }

    @Keep
    @Override
    public int getTypeCode() {
        return RecordType.eTextRecord.ordinal();
    }

}
