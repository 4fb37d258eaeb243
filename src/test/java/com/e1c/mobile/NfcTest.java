/*
 * Tests NFC support against a simulated tag device and the NDEF record classes. The first test
 * delivers a tag discovery intent to the app, then reads, writes, reads again and locks the tag.
 * Each operation takes a callback id that the tag's worker thread reports back to EngineLog. The
 * other tests read a blank tag and check that each record kind maps to the expected record class,
 * including hand-built UTF-16 text, absolute URI and smart poster records.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.e1c.mobile.nfc.ndef.NdefMessageBuilder;
import com.e1c.mobile.nfc.ndef.NdefMessageParser;
import com.e1c.mobile.nfc.ndef.NdefTag;
import com.e1c.mobile.nfc.ndef.NdefTagHandler;
import com.e1c.mobile.nfc.ndef.records.InternalEmptyRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalExternalRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalMediaRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalTextRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalUnknownRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalUriRecordNdef;

import engine.EngineLog;

import java.nio.charset.StandardCharsets;
import java.util.List;

import nfc.NfcTagDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {
    @After
    public void tearDown() {
        App.sActivity = null;
    }

    /** Waits for the tag's worker thread to report to the engine. */
    private static EngineLog.Call await(String method, long callback) throws InterruptedException {
        // Polls about 2 s (200 × 10 ms) for a call whose first argument equals the callback id as
        // a boxed Long, so reports for other ids are skipped. On timeout the log dump goes into
        // the failure message.
        for (int i = 0; i < 200; i++) {
            for (EngineLog.Call call : EngineLog.calls(method))
                if (call.arg(0).equals(callback))
                    return call;
            Thread.sleep(10);
        }
        throw new AssertionError(method + " not reported: " + EngineLog.dump());
    }

    @Test
    public void tagFromIntentIsReadWrittenAndLocked() throws Exception {
        App app = Start.launch();
        // The handler's id 7 comes back as the first argument of the discovery call.
        app.setNfcTagHandler(new NdefTagHandler(7));
        NdefMessage onTag = new NdefMessage(NdefRecord.createTextRecord("en", "hello"));
        NfcTagDevice device = new NfcTagDevice(new byte[] {4, 2}, onTag);
        // The message also travels in EXTRA_NDEF_MESSAGES, the extra a discovery intent carries
        // alongside the tag.
        app.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, device.tag())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {onTag}));

        EngineLog.Call found = EngineLog.last("NativeOnTagDiscovered");
        assertEquals(7L, found.arg(0));
        NdefTag tag = (NdefTag) found.arg(1);
        assertArrayEquals(new byte[] {4, 2}, tag.tagId);
        assertTrue(tag.writeOnTagSupported());

        // Callback ids 1 to 5 are distinct so await can match each report to its operation; this
        // first read returns the text record on the tag.
        tag.getMessageNdef(1);
        InternalRecordNdef[] cached = (InternalRecordNdef[]) await("NativeOnNdefMessageReadComplete", 1).arg(2);
        assertEquals("hello", ((InternalTextRecordNdef) cached[0]).getText());

        NdefMessageBuilder builder = new NdefMessageBuilder();
        builder.addRecord(new InternalUriRecordNdef("u", "https://example.com/x"));
        tag.writeMessage(2, builder);
        await("NativeOnNdefMessageWriteComplete", 2);
        // The URI record is stored on the device as a well-known record.
        assertEquals(NdefRecord.TNF_WELL_KNOWN, device.message.getRecords()[0].getTnf());

        tag.getMessageNdef(3);
        // Reading again returns the written URI, not the message from the intent.
        InternalRecordNdef[] read = (InternalRecordNdef[]) await("NativeOnNdefMessageReadComplete", 3).arg(2);
        assertEquals("https://example.com/x", ((InternalUriRecordNdef) read[0]).getUri());

        tag.makeTagReadonly(4);
        await("NativeOnNdefTagMakeReadonlyComplete", 4);
        assertTrue(device.readOnly);
        // Once the device is read-only, a write fails and reports the failure string key.
        tag.writeMessage(5, builder);
        assertEquals("IDS_NFCTOOLS_FAILEDTOWRITEMESSAGE", await("NativeOnNdefMessageWriteFailed", 5).arg(1));
        assertTrue("a successful read reports no failure", EngineLog.calls("NativeOnNdefMessageReadFailed").isEmpty());
    }

    @Test
    public void blankTagReadsAsOneEmptyRecord() throws Exception {
        EngineLog.clear();
        // A device with no message and no handler: the read still completes with one empty record
        // rather than failing.
        NdefTag tag = new NdefTag(new NfcTagDevice(new byte[] {1}, null).tag(), null);
        tag.getMessageNdef(8);
        InternalRecordNdef[] read = (InternalRecordNdef[]) await("NativeOnNdefMessageReadComplete", 8).arg(2);
        assertTrue(read[0] instanceof InternalEmptyRecordNdef);
        assertTrue(EngineLog.calls("NativeOnNdefMessageReadFailed").isEmpty());
    }

    @Test
    public void everyRecordKindSurvivesBuildAndParse() {
        byte[] data = {1, 2, 3};
        NdefMessageBuilder builder = new NdefMessageBuilder();
        builder.addRecord(new InternalTextRecordNdef("t", "привет", "ru"));
        builder.addRecord(new InternalUriRecordNdef("u", "tel:+100"));
        builder.addRecord(new InternalMediaRecordNdef("m", "image/png", data));
        builder.addRecord(new InternalExternalRecordNdef("e", "example.com", "kind", data));
        builder.addRecord(new InternalUnknownRecordNdef("x", data));
        builder.addRecord(new InternalEmptyRecordNdef());
        // Serializes records of all six kinds into one NdefMessage and parses it back in order.
        List<InternalRecordNdef> records = NdefMessageParser.parseMessageNdef(builder.toNdefMessage());

        InternalTextRecordNdef text = (InternalTextRecordNdef) records.get(0);
        assertEquals("t", text.getID());
        assertEquals("привет", text.getText());
        assertEquals("ru", text.getLanguageCode());
        assertEquals("tel:+100", ((InternalUriRecordNdef) records.get(1)).getUri());
        InternalMediaRecordNdef media = (InternalMediaRecordNdef) records.get(2);
        assertEquals("image/png", media.getMimeType());
        assertArrayEquals(data, media.getData());
        InternalExternalRecordNdef external = (InternalExternalRecordNdef) records.get(3);
        assertEquals("example.com", external.getDomain());
        assertEquals("kind", external.getRecordType());
        assertArrayEquals(data, external.getData());
        // An unknown record keeps its id, which is checked along with its class.
        assertEquals("x", records.get(4).getID());
        assertTrue(records.get(4) instanceof InternalUnknownRecordNdef);
        // The empty record's type code is the ordinal of eEmptyRecord.
        assertEquals(InternalRecordNdef.RecordType.eEmptyRecord.ordinal(), records.get(5).getTypeCode());
    }

    @Test
    public void utf16TextAndAbsoluteUriRecordsParse() {
        // Java's UTF-16 encoder writes a byte-order mark and then big-endian units, so body is 6
        // bytes and the payload 9.
        byte[] body = "ab".getBytes(StandardCharsets.UTF_16);
        byte[] payload = new byte[3 + body.length];
        // Status byte of a text record: bit 7 set marks UTF-16, and the low bits give the language
        // code length, 2 for "de".
        payload[0] = (byte) (0x80 | 2);
        payload[1] = 'd';
        payload[2] = 'e';
        System.arraycopy(body, 0, payload, 3, body.length);
        NdefMessage message = new NdefMessage(
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, null, payload),
                new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI, "urn:x:1".getBytes(StandardCharsets.US_ASCII), null, null),
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, null, new byte[] {9}));
        List<InternalRecordNdef> records = NdefMessageParser.parseMessageNdef(message);
        assertEquals("ab", ((InternalTextRecordNdef) records.get(0)).getText());
        assertEquals("de", ((InternalTextRecordNdef) records.get(0)).getLanguageCode());
        assertEquals("urn:x:1", ((InternalUriRecordNdef) records.get(1)).getUri());
        // Smart poster is a well-known type without its own record class, so it parses as an
        // unknown record.
        assertTrue("other well-known types are unknown records", records.get(2) instanceof InternalUnknownRecordNdef);
    }
}
