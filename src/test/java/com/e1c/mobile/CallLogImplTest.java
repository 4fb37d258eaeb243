/*
 * Checks how CallLogImpl.doFindQuery hands call-log rows, read through the content resolver, to
 * the engine, as EngineLog records them under "addRecordToResult". The tests check which rows are
 * passed, their order, the engine's type codes, and dates shifted to local time. Every test starts
 * from the same four calls inserted in setUp.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.provider.CallLog.Calls;

import engine.EngineLog;

import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import provider.Providers;

@RunWith(RobolectricTestRunner.class)
public class CallLogImplTest {
    /**
     * Base call time in epoch milliseconds. The offsets added in setUp (0, 1000, 2000, 3000) give
     * each call its own date, so the order can be checked.
     */
    private static final long T = 1_700_000_000_000L;
    private TimeZone zone;

    @Before
    public void setUp() {
        Providers.install();
        App.sActivity = Robolectric.buildActivity(App.class).get();
        EngineLog.clear();
        // Kept so that tearDown can restore the default zone, which engineSelectionAndLocalTime
        // changes.
        zone = TimeZone.getDefault();
        call("100", T, Calls.INCOMING_TYPE, 30);
        call("200", T + 2000, Calls.OUTGOING_TYPE, 60);
        // Inserted out of date order, so a newest-first result shows that the query sorts rather
        // than keeping insertion order.
        call("100", T + 1000, Calls.MISSED_TYPE, 0);
        call("100", T + 3000, Calls.VOICEMAIL_TYPE, 15);
    }

    @After
    public void tearDown() {
        App.sActivity = null;
        TimeZone.setDefault(zone);
    }

    private static void call(String number, long date, int type, int duration) {
        ContentValues values = new ContentValues();
        values.put(Calls.NUMBER, number);
        values.put(Calls.DATE, date);
        values.put(Calls.TYPE, type);
        values.put(Calls.DURATION, duration);
        App.sActivity.getContentResolver().insert(Calls.CONTENT_URI, values);
    }

    @Test
    public void callsReachTheEngineNewestFirst() {
        CallLogImpl.doFindQuery(null, 7, false);
        List<EngineLog.Call> rows = EngineLog.calls("addRecordToResult");
        assertEquals("voicemail is left out", 3, rows.size());
        // The voicemail call at T + 3000 is the newest but is absent, so the outgoing call at T +
        // 2000 comes first.
        assertEquals("200", rows.get(0).arg(1));
        assertEquals(T + 2000, rows.get(0).arg(2));
        assertEquals("outgoing", 0, rows.get(0).arg(3));
        assertEquals(60, rows.get(0).arg(4));
        assertEquals("missed", 2, rows.get(1).arg(3));
        assertEquals("incoming", 1, rows.get(2).arg(3));
        assertEquals(7L, rows.get(2).arg(0));
    }

    @Test
    public void engineSelectionAndLocalTime() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        // Of the three calls to "100", the voicemail one is left out as above, and this selection
        // excludes engine type 2 (missed in the first test). Only the incoming call at T remains.
        String selection = Calls.NUMBER + "='100' AND " + Calls.TYPE + "<>" + CallLogImpl.getAndroidCallType(2);
        CallLogImpl.doFindQuery(selection, 7, true);
        List<EngineLog.Call> rows = EngineLog.calls("addRecordToResult");
        assertEquals(1, rows.size());
        // With true as the last argument the date moves by the zone's offset: T plus 3 hours is T
        // + 10,800,000 ms.
        assertEquals(T + 3 * 3600 * 1000L, rows.get(0).arg(2));
    }
}
