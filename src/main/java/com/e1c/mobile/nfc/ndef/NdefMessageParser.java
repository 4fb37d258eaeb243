/*
 * Turns an NDEF message into the records/* objects the engine reads: each NdefRecord by its TNF
 * (and, for well-known records, its RTD) to the matching Internal*RecordNdef.
 */
package com.e1c.mobile.nfc.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.e1c.mobile.nfc.ndef.records.InternalEmptyRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalExternalRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalMediaRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalTextRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalUnknownRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalUriRecordNdef;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NdefMessageParser
{
	public static List<InternalRecordNdef> parseMessageNdef(NdefMessage message)
	{
		List<InternalRecordNdef> records = new ArrayList<>();
		for (NdefRecord record : message.getRecords())
			records.add(parseRecord(record));
		return records;
	}

	static InternalRecordNdef parseRecord(NdefRecord record)
	{
		// Records without an id yield an empty string here rather than null.
		String id = new String(record.getId(), StandardCharsets.UTF_8);
		byte[] type = record.getType();
		byte[] payload = record.getPayload();
		switch (record.getTnf())
		{
			case NdefRecord.TNF_EMPTY:
				return new InternalEmptyRecordNdef();
			case NdefRecord.TNF_WELL_KNOWN:
				// An empty text payload fails this check and, like any well-known type other than
				// text and URI, breaks out of the switch to become an unknown record.
				if (Arrays.equals(type, NdefRecord.RTD_TEXT) && payload.length > 0)
				{
					// Status byte: bit 7 set for UTF-16, low six bits the length of the language code.
					Charset charset = (payload[0] & 0x80) != 0 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8;
					// For status byte 0x02 the text is UTF-8 and the language code is two bytes,
					// so the payload 0x02 'e' 'n' 'H' 'i' gives language "en" and text "Hi"; a
					// status byte of 0x85 would mean UTF-16 with a five-byte code.
					int langLength = payload[0] & 0x3F;
					String lang = new String(payload, 1, langLength, StandardCharsets.US_ASCII);
					String text = new String(payload, 1 + langLength, payload.length - 1 - langLength, charset);
					return new InternalTextRecordNdef(id, text, lang);
				}
				if (Arrays.equals(type, NdefRecord.RTD_URI))
					return new InternalUriRecordNdef(id, String.valueOf(record.toUri()));
				break;
			case NdefRecord.TNF_ABSOLUTE_URI:
				return new InternalUriRecordNdef(id, String.valueOf(record.toUri()));
			case NdefRecord.TNF_MIME_MEDIA:
				return new InternalMediaRecordNdef(id, record.toMimeType(), payload);
			case NdefRecord.TNF_EXTERNAL_TYPE:
			{
				String name = new String(type, StandardCharsets.UTF_8);
				int colon = name.indexOf(':');
				// The type is split at the first colon: "dom:kind" gives domain "dom" and type
				// "kind". With no colon, indexOf gives -1, so the domain is empty and substring(0)
				// keeps the whole name as the type.
				return new InternalExternalRecordNdef(id, colon < 0 ? "" : name.substring(0, colon),
						name.substring(colon + 1), payload);
			}
		}
		return new InternalUnknownRecordNdef(id, payload);
	}
}
