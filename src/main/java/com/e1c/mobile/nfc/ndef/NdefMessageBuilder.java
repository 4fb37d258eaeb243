/*
 * The NDEF message the engine builds for NdefTag.writeMessage: the engine adds records made from
 * the records/* classes, and toNdefMessage turns each into its NdefRecord (text, URI, MIME media,
 * external type, empty or unknown), keeping the record id.
 */
package com.e1c.mobile.nfc.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import androidx.annotation.Keep;

import com.e1c.mobile.nfc.ndef.records.InternalExternalRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalMediaRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalTextRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalUnknownRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalUriRecordNdef;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class NdefMessageBuilder
{
	/**
	 * Records keep the order of the addRecord calls, and toNdefMessage emits them in that order; a
	 * record added twice appears twice.
	 */
	public final List<InternalRecordNdef> records = new ArrayList<>();

	@Keep
	public NdefMessageBuilder()
	{
	}

	@Keep
	public void addRecord(InternalRecordNdef record)
	{
		records.add(record);
	}

	public NdefMessage toNdefMessage()
	{
		NdefRecord[] ndefRecords = new NdefRecord[records.size()];
		for (int i = 0; i < ndefRecords.length; i++)
			ndefRecords[i] = toNdefRecord(records.get(i));
		return new NdefMessage(ndefRecords);
	}

	static NdefRecord toNdefRecord(InternalRecordNdef record)
	{
		// A null id stays null; otherwise the id string is carried as its UTF-8 bytes.
		byte[] id = record.getID() == null ? null : record.getID().getBytes(StandardCharsets.UTF_8);
		if (record instanceof InternalTextRecordNdef)
		{
			InternalTextRecordNdef text = (InternalTextRecordNdef) record;
			// The text payload is one status byte holding the language-code length (bit 7 left
			// clear, meaning UTF-8), then the ASCII language code, then the UTF-8 text; for
			// language "en" and text "Hi" the payload is 2, 'e', 'n', 'H', 'i', five bytes in all.
			byte[] lang = text.getLanguageCode().getBytes(StandardCharsets.US_ASCII);
			byte[] body = text.getText().getBytes(StandardCharsets.UTF_8);
			byte[] payload = new byte[1 + lang.length + body.length];
			payload[0] = (byte) lang.length;
			System.arraycopy(lang, 0, payload, 1, lang.length);
			System.arraycopy(body, 0, payload, 1 + lang.length, body.length);
			return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, id, payload);
		}
		if (record instanceof InternalUriRecordNdef)
		{
			// createUri takes no id, so its TNF, type and payload are copied into a new record
			// that also carries the id; the media and external branches below do the same.
			NdefRecord uri = NdefRecord.createUri(((InternalUriRecordNdef) record).getUri());
			return new NdefRecord(uri.getTnf(), uri.getType(), id, uri.getPayload());
		}
		if (record instanceof InternalMediaRecordNdef)
		{
			InternalMediaRecordNdef media = (InternalMediaRecordNdef) record;
			NdefRecord mime = NdefRecord.createMime(media.getMimeType(), media.getData());
			return new NdefRecord(mime.getTnf(), mime.getType(), id, mime.getPayload());
		}
		if (record instanceof InternalExternalRecordNdef)
		{
			InternalExternalRecordNdef external = (InternalExternalRecordNdef) record;
			NdefRecord ext = NdefRecord.createExternal(external.getDomain(), external.getRecordType(), external.getData());
			return new NdefRecord(ext.getTnf(), ext.getType(), id, ext.getPayload());
		}
		// Unknown records keep their id and raw bytes but get no type.
		if (record instanceof InternalUnknownRecordNdef)
			return new NdefRecord(NdefRecord.TNF_UNKNOWN, null, id, ((InternalUnknownRecordNdef) record).getData());
		// Any other record, including an empty one, becomes a bare TNF_EMPTY record, so its id is
		// not kept.
		return new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null);
	}
}
