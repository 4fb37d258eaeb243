/*
 * Tests SMSLogImpl's SMS and MMS reads against the fake sms and mms providers that
 * Providers.install registers. Each test inserts rows through the resolver, runs a query, and
 * checks the addRecordToResult, addMMSRecord and addMMSAttachment calls in EngineLog. MMS text is
 * gathered from both inline parts and parts stored in files under the cache folder.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import engine.EngineLog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import provider.Providers;

@RunWith(RobolectricTestRunner.class)
public class SMSLogImplTest {
    /**
     * A fixed millisecond value; the small offsets set the order of the rows.
     */
    private static final long T = 1_700_000_000_000L;
    private static final byte[] IMAGE = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};

    private ContentResolver resolver;

    @Before
    public void setUp() {
        // The providers must be installed before the App is built, so its resolver routes to them.
        Providers.install();
        App.sActivity = Robolectric.buildActivity(App.class).get();
        resolver = App.sActivity.getContentResolver();
        EngineLog.clear();
    }

    /** No half-made App is left behind for a later test's launch. */
    @After
    public void tearDown() {
        App.sActivity = null;
    }

    /**
     * The pairs alternate key and value, and every value is stored as a string. An odd count would
     * index past the end.
     */
    private Uri insert(String uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return resolver.insert(Uri.parse(uri), values);
    }

    private String file(byte[] data) throws Exception {
        // The file's path is later stored as a part's _data.
        File file = File.createTempFile("part", null, App.sActivity.getCacheDir());
        Files.write(file.toPath(), data);
        return file.getPath();
    }

    @Test
    public void smsReachTheEngineNewestFirst() {
        insert("content://sms", "address", "+100", "date", T, "date_sent", T - 5, "body", "hi", "type", 1, "read", 1);
        insert("content://sms", "address", "+200", "date", T + 9, "date_sent", T + 8, "body", "yo", "type", 2, "read", 0);
        insert("content://sms", "address", "+100", "date", T + 5, "body", "draft", "type", 3);

        // Only the two "+100" rows match, newest first: the draft at T+5 comes before "hi" at T.
        // Type 3 is reported as box 1 and type 1 as box 0.
        SMSLogImpl.doFindQuery("address='+100'", 9);
        List<EngineLog.Call> rows = EngineLog.calls("addRecordToResult");
        assertEquals(2, rows.size());
        assertEquals("draft", rows.get(0).arg(4));
        assertEquals("draft box", 1, rows.get(0).arg(5));
        assertEquals("+100", rows.get(1).arg(1));
        assertEquals(T, rows.get(1).arg(2));
        assertEquals(T - 5, rows.get(1).arg(3));
        assertEquals("hi", rows.get(1).arg(4));
        assertEquals("inbox", 0, rows.get(1).arg(5));
        assertEquals(1, rows.get(1).arg(6));
    }

    @Test
    public void mmsWithAddressesTextAndAttachments() throws Exception {
        // The new message's id is the last segment of the uri that insert returns.
        String id = insert("content://mms", "date", 1_700_000_000L, "msg_box", 2, "read", 1).getLastPathSegment();
        insert("content://mms/" + id + "/addr", "msg_id", id, "address", "+100");
        insert("content://mms/" + id + "/addr", "msg_id", id, "address", "+200");
        insert("content://mms/part", "mid", id, "ct", "text/plain", "text", "see ");
        insert("content://mms/part", "mid", id, "ct", "text/plain", "_data", file("the photo".getBytes(StandardCharsets.UTF_8)));
        insert("content://mms/part", "mid", id, "ct", "image/jpeg", "_data", file(IMAGE));
        // Because id is a String, id + 1 appends "1": for id "1" this is "11", another message
        // whose part must be left out.
        insert("content://mms/part", "mid", id + 1, "ct", "text/plain", "text", "other message");

        SMSLogImpl.findAllMMS(9);
        EngineLog.Call mms = EngineLog.last("addMMSRecord");
        assertEquals(id, mms.arg(1));
        assertArrayEquals(new String[] {"+100", "+200"}, (String[]) mms.arg(2));
        assertEquals(1_700_000_000L, mms.arg(3));
        // The text parts are joined in the order they were inserted: the inline "see " and then
        // the file's "the photo".
        assertEquals("see the photo", mms.arg(5));
        // A msg_box of 2 is reported as box 5.
        assertEquals("sent box", 5, mms.arg(6));

        Method loadAttachments = SMSLogImpl.class.getDeclaredMethod("loadAttachments", String.class, long.class);
        loadAttachments.setAccessible(true);
        // loadAttachments is private and static, so it is called reflectively with a null target,
        // the message id and the handle.
        loadAttachments.invoke(null, id, 9L);
        List<EngineLog.Call> attachments = EngineLog.calls("addMMSAttachment");
        // The two text parts are not counted as attachments; only the image part is, with its
        // bytes read from its file.
        assertEquals(1, attachments.size());
        assertEquals("image/jpeg", attachments.get(0).arg(1));
        assertArrayEquals(IMAGE, (byte[]) attachments.get(0).arg(2));
    }
}
